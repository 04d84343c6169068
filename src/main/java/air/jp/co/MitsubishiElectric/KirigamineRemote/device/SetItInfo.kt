/*
 * Builds hex-string command frames for the air conditioner. Each public method assembles a
 * 40-character body of two-digit hex fields, and calcFCC turns its twenty bytes into a check byte.
 * The result is "fc" + body + checksum. decode01ValueOn and decode01ValueOff carry the on and off
 * settings, decode08Value carries the option flags and values, and decodeValue carries an
 * attribute number.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import android.util.Log

class SetItInfo {

    fun decodeValue(attributeNo : Int): String {
        Log.v("test", "********* DECODE VALUE 42H *********")
        var value = ""

        val attributeNoString = attributeNo.toString()
        // attributeNo is written in decimal digits and zero-padded to two, so 7 gives "07" and 12
        // gives "12". Adding thirty zeros makes the body 8 + 2 + 30 = 40 characters.
        value += if (attributeNoString.length == 1) {
            "0$attributeNoString"
        } else {
            attributeNoString
        }

        value += "000000000000000000000000000000"

        value = "42013010$value"

        val sumValue = calcFCC(value)

        value = "fc$value$sumValue"

        return value
    }

    //　ON 設定送信用
    fun decode01ValueOn(mode: ModeType, temp: Int) : String {
            val modeNumber = mode.mode

            Log.v("運転モード(df4)", modeNumber)

            val settingTemp = convertTemp(temp)

            Log.v("設定温度(df5)", settingTemp)

            val settingTemp980 =  convertTemp980(temp)

            Log.v("設定温度A(df14)", settingTemp980)

            // The mode code, the two-character temperature and the convertTemp980 value sit
            // between fixed fields, and the trailing 42 is part of the summed body.
            var value = "4101301001070201${modeNumber}${settingTemp}" +
                "0000000000000000${settingTemp980}42"

            val sumValue = calcFCC(value)
            value = "fc" + value + sumValue
            return value
    }

    //  OFF 設定送信用
    fun decode01ValueOff() : String {

        val closeDf8 = "0000000000000000000000"

        var value = "01" +
            "01" +
            "02" +
            "00" +
            closeDf8 +
            "42"

        value = "41013010$value"

        val sumValue = calcFCC(value)

        value = "fc" + value + sumValue
        return value
    }

    /**
     * 08reqValue kotlin版.
     *
     */
    fun decode08Value (deviceParam: DeviceParam, decode08ValueFlag: Decode08ValueFlag): String {
            Log.v("test", "********* DECODE 08 VALUE 41H *********")

            /*
             *  df3値生成
             */
            var df3 = 0x00
            // Each enabled option sets its own bit in df3, so dehum plus buzzer gives 0x04 + 0x10
            // = 0x14, written as "14".
            if (decode08ValueFlag.dehum) {
                // 除湿を加算
                df3 += 0x04
            }
            if (decode08ValueFlag.powerSaving) {
                // 省エネを加算
                df3 += 0x08
            }
            if (decode08ValueFlag.buzzer) {
                // ブザーを加算
                df3 += 0x10
            }
            if (decode08ValueFlag.windAndWindBreak) {
                // 微風を加算
                df3 += 0x20
            }
            //  リモコンナビ通知
            var df4 = 0x00
            if (decode08ValueFlag.notificationForRemoteControlNavigation) {
                // リモコンナビ通知を加算
                df4 += 0x02
            }

            val df3Hex = Integer.toHexString(df3).padStart(2, '0')
            val df4Hex = Integer.toHexString(df4).padStart(2, '0')
            //  除湿
            val df5Hex = if (decode08ValueFlag.dehum) getDehumValue(deviceParam) else "00"
            //  省エネ
            // 省エネは運転モードを自動冷房、冷房、自動暖房、暖房、自動、タッチフロー発動時のみ送信する。タッチフローがONの場合は運転モードにかかわらず送信する
            val df6Hex = if (decode08ValueFlag.powerSaving
                && deviceParam.isPowerSavingSupport
                && (deviceParam.modeType == ModeType.COOL
                        || deviceParam.modeType == ModeType.WARM
                        || deviceParam.modeType == ModeType.AUTO
                        || deviceParam.modeType == ModeType.AUTO_COOL
                        || deviceParam.modeType == ModeType.AUTO_WARM
                        || deviceParam.touchFlowTrigger)
            ) {
                // This branch runs only when the flag and device support are both set and either
                // the mode is one of those listed or touchFlowTrigger is on. Even then, "0A" is
                // sent only when isPowerSaving is true.
                if (deviceParam.isPowerSaving) "0A" else "00"
            } else {
                "00"
            }

            // 風よけ・微風
            var df7Hex = "00"
            if (decode08ValueFlag.windAndWindBreak) {
                val df7 = deviceParam.windAndWindBreakDirect.mode
                df7Hex = Integer.toHexString(df7).padStart(2, '0')
            }
            //  ブザー
            var df8Hex = "00"
            if (decode08ValueFlag.buzzer) {
                df8Hex = "01"
            }
            //  リモコンナビ通知
            var df11Hex = "00"
            if (decode08ValueFlag.notificationForRemoteControlNavigation) {
                df11Hex = "04"
            }
            // The prefix (10 characters), seven two-character fields (14), "000000" (6), df11 (2)
            // and "00000000" (8) total 40 characters, the length calcFCC sums.
            val value = "4101301008" +
                df3Hex + df4Hex + "00" +
                df5Hex + df6Hex + df7Hex +
                df8Hex + "000000" +
                df11Hex + "00000000"

            val sumValue = calcFCC(value)
            return "fc" + value + sumValue
    }

    private fun convertTemp(temp: Int) : String {
        // temp is in tenths of a degree. 255 gives 32 - 25 - 1 = 6, hex "6", and its third digit 5
        // makes the result "16". 240 gives "07".
        val formula = 32 - (temp / 10) -1

        val convertTemp = formula.toString(16)
        val setTemp = temp.toString()
            // This reads the third decimal digit as the half-degree, so temp needs at least three
            // digits or substring throws.
            val subString = setTemp.substring(2, 3)
            val setTempValue =
                if (subString == "5") {
                    "1$convertTemp"
                } else {
                    "0$convertTemp"
                }
            return setTempValue
    }

    private fun convertTemp980(temp: Int) : String {
        // The value counts half-degree steps offset by 128, so 255 / 5 + 128 = 179 gives "b3".
        return ( (temp / 5) + 128 ).toString(16)
    }

    /**
     *
     * @param value
     * df1〜df15の16進数文字列
     * @return
     * チェックサム(16進数2文字)
     */
    private fun calcFCC(value: String): String {
        var sumValue = 0 //誤り検出訂正用
        run {
            var cnt = 0
            // The loop sums the twenty bytes at offsets 0 to 38. A shorter string throws, and
            // characters past 40 are ignored.
            while (cnt <= 38) {
                sumValue += value.substring(cnt, cnt + 2).toInt(16)
                cnt += 2
            }
        }
        sumValue = sumValue % 256
        // Body plus check byte then totals 0 mod 256. For a sum of 0x2A5, the mod gives 0xA5 =
        // 165, and 256 - 165 = 91 gives "5b".
        sumValue = 256 - sumValue
        //16進数の2文字目以下を残す制限を加える
        var hexSumValue = sumValue.toString(16)
        if (hexSumValue.length == 1) {
            hexSumValue = "0$hexSumValue"
        }
        // When the sum is already a multiple of 256, the value is 256 ("100"), and the last two
        // characters give "00".
        return hexSumValue.substring(hexSumValue.length - 2)
    }

    // 値から除湿設定で使用するのに必要な16進数の部分を取得す
    private fun getDehumValue(deviceParam: DeviceParam) : String {
        // The value is zero-padded to two hex digits and only the low two are kept, so 5 gives
        // "05" and 0x1F5 gives "f5".
        val hexValue = Integer.toHexString(deviceParam.settingDehum).padStart(2, '0')
        return hexValue.takeLast(2)
    }
}
