/*
 * Parses a device's XML status reply into the shared DeviceParam and records whether that worked.
 * The secondary constructor checks the HTTP outcome and the SERIAL element against
 * deviceParam.serialNo. getItInfo then gathers the CODE and PROFILECODE strings, orders them by
 * the type code in characters 10–11 and hands each to selectParseValue, which dispatches to one
 * parseXX method. Every parser writes straight into deviceParam, so a later record can read a
 * field set by an earlier one, and the outcome is kept in deviceParam.getResult through the result
 * property.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.HttpResultObj

import android.util.Log

/**
 * ITから情報を取得・登録する
 */
class GetItInfo(private var deviceParam: DeviceParam) {
    /**
     * Holds no state of its own: reads and writes go to deviceParam.getResult, so the outcome
     * stays visible to anyone holding the same DeviceParam. The primary constructor alone leaves
     * it untouched.
     */
    var result: GetResult
        get() = deviceParam.getResult
        set(value) {
            deviceParam.getResult = value
        }

    constructor(deviceInfo: DeviceParam, res: HttpResultObj) : this(deviceInfo) {
        if (res.isSuccess().not()) {
            result = GetResult.NG
            return
        }

        val serial = res.getXmlDataFirst("SERIAL")
        // IPAddress 保持
        deviceParam.ipAddress = res.getXmlDataFirst("IP")
        val getResult: GetResult
        // A serial mismatch gives NG without touching updateTime or any parsed field.
        if (deviceParam.serialNo == serial) {
            setUpdateTime()
            // updateTime is already set before parsing. An exception, such as a code string too
            // short for a substring or holding non-hex digits, gives NG, but fields written by
            // earlier records stay changed.
            getResult = try {
                getItInfo(res)
                GetResult.OK
            } catch (e: Exception) { GetResult.NG }
        } else {
            getResult = GetResult.NG
        }
        result = getResult
    }

    private fun setUpdateTime() {
        // Seconds since the epoch, truncated to Int.
        deviceParam.updateTime = (System.currentTimeMillis() / 1000).toInt()
    }

    /**
     * IT情報取得
     * @param res 取得したXML
     */
    private fun getItInfo(res: HttpResultObj) {
        Log.v("Smart_" + deviceParam.serialNo, "*********GET IT INFO*********")

        // アダプタの状態
        deviceParam.adapterStatus = res.getXmlDataFirst("IT_STATUS")

        val codeList = res.getXmlData("CODE")
        val strList = codeList + res.getXmlData("PROFILECODE")
        Log.v(Const.SMART_LOG, "${codeList.size}")
        // Processing order is c9, cd and d0 first, then 09, and 02 to 05 last. Unlisted codes get
        // index -1, sort first and are then ignored. Because 09 comes before 02, parse02's AUTO
        // branch reads the autoModeType of the same reply.
        val rank = arrayOf("c9", "cd", "d0", "09", "02", "03", "04", "05")
        // Sorting matters only when there are two or more strings.
        if (strList.size > 1) {
            strList.sortBy { rank.indexOf(it.substring(10, 12)) }
        }
        strList.forEach {
            selectParseValue(it)
        }
    }

    /**
     * ITデータ管理クラスに展開
     * @param itValue 取得したIT公開値
     */
    private fun selectParseValue(itValue: String) {
        Log.v("Smart_${deviceParam.serialNo}", "ITデータ：" + itValue)
        when (itValue.substring(10, 12)) {
            "09" -> parse09Value(itValue)
            "c9" -> parseC9Value(itValue)
            "cd" -> parseCdValue(itValue)
            "d0" -> parseD0Value(itValue)
            "02" -> parse02Value(itValue)
            "03" -> parse03Value(itValue)
            "04" -> parse04Value(itValue)
            "05" -> parse05Value(itValue)
            else -> return
        }
    }

    /**
     * 電源/運転種別/設定温度/設定除湿/節電をパースする
     * @param value  パースする公開値
     */
    private fun parse02Value(value: String) {
        Log.v("Smart_" + deviceParam.serialNo, "*********PARSE 02 VALUE*********")
        // ON/OFF
        val df3 = value.substring(16, 18)
        deviceParam.onOffStatus = getOnOffStatus(df3)
        Log.v("Smart_" + deviceParam.serialNo, "df3:" + df3 + ", " + deviceParam.onOffStatus.toString())
        // 運転種別
        val df4 = value.substring(18, 20)
        deviceParam.modeType = getDriveMode(df4)
        Log.v("Smart_" + deviceParam.serialNo, "df4:" + df4 + ", " + deviceParam.modeType.toString())
        // 設定温度
        val df16 = value.substring(32, 34).toInt(16)
        // 設定除湿
        val df17 = value.substring(34, 36).toInt(16)
        // 節電
        val df18 = value.substring(36, 38).toInt(16)

        deviceParam.isPowerSaving = df18 > 0
        // The code is offset by 0x80 (128) and scaled by 5, then clamped to 0..400. For example
        // "94" = 148 gives (148 − 128) × 5 = 100.
        val temp = tempChanger(((df16 - "80".toInt(16)) * 5))

        // For BLAST or any other mode no setpoint is stored, but onOffStatus, modeType and
        // isPowerSaving were already updated above.
        when(deviceParam.modeType) {
            ModeType.COOL -> deviceParam.settingTemperatureCool = temp
            ModeType.WARM -> deviceParam.settingTemperatureWarm = temp
            ModeType.AUTO -> {
                when(deviceParam.autoModeType) {
                    AutoModeType.COOL -> deviceParam.settingTemperatureAutoCool = temp
                    AutoModeType.WARM -> deviceParam.settingTemperatureAutoWarm = temp
                    else -> deviceParam.settingTemperatureAuto = temp
                }
            }
            // df17 is used raw, clamped to 0..100.
            ModeType.DEHUMIDIFICATION -> deviceParam.settingDehum = dehumChanger(df17)
            else -> return
        }
    }

    /**
     * 屋外温度/部屋温度をパースする
     * @param value  パースする公開値
     */
    private fun parse03Value(value: String) {
        Log.v("Smart_" + deviceParam.serialNo, "*********PARSE 03 VALUE*********")
        // 屋外温度
        val df5 = value.substring(20, 22)
        // Raw values below 16 are stored as they are. Otherwise the same 0x80 offset and ×5 scale
        // apply, so "8a" = 138 gives 50.
        if (df5.toInt(16) < 16) {
            deviceParam.outsideTemperature = df5.toInt(16)
        } else {
            deviceParam.outsideTemperature = (df5.toInt(16) - "80".toInt(16)) * 5
        }
        Log.v("Smart_" + deviceParam.serialNo,
            "df5:" + df5 + ", " + deviceParam.outsideTemperature.toString())

        // 部屋温度A

        val df6 = value.substring(22, 24)
        deviceParam.roomTemperatureA = (df6.toInt(16) - "80".toInt(16)) * 5
        Log.v("Smart_" + deviceParam.serialNo,
            "df6:" + df6 + ", " + deviceParam.roomTemperatureA.toString())

        // 部屋温度
        val df7 = value.substring(24, 26)
        deviceParam.roomTemperature = (df7.toInt(16) - "80".toInt(16)) * 5
        Log.v("Smart_" + deviceParam.serialNo,
            "df7:" + df7 + ", " + deviceParam.roomTemperature.toString())
    }

    /**
     * 異常状態をパースする
     * @param value  パースする公開値
     */
    private fun parse04Value(value: String) {
        Log.v("Smart_" + deviceParam.serialNo, "*********PARSE 04 VALUE*********")
        // 運転状態4/運転状態5/異常
        val df4 = value.substring(18, 20)
        val df5 = value.substring(20, 22)
        // Exact string compare: the state counts as normal only for the pair "80"/"00", and any
        // other pair sets the flag.
        deviceParam.isAbnormalState = (df4 != "80" || df5 != "00")

        Log.v("Smart_" + deviceParam.serialNo,
            "df4:" + df4 + ", df5:" + df5 + ", " + deviceParam.isAbnormalState.toString())
    }

    /**
     * 運転時間をパースする
     * @param value  パースする公開値
     */
    private fun parse05Value(value: String) {
        Log.v("Smart_" + deviceParam.serialNo, "*********PARSE 05 VALUE*********")
        // 必要空調時間
        val df8 = value.substring(26, 28)
        deviceParam.requiredAirConditioningTime = df8.toInt(16)
        Log.v("Smart_" + deviceParam.serialNo,
            "df8:" + df8 + ", " + deviceParam.requiredAirConditioningTime.toString())
    }

    /**
     * Autoモードの状態/タッチフロートリガー
     * @param value  パースする公開値
     */
    private fun parse09Value(value: String) {
        val df5 = value.substring(20, 22).toInt(16)
        // Reset first, so a reply matching neither pattern leaves NONE and not the previous value.
        deviceParam.autoModeType = AutoModeType.NONE

        // Pads the binary form to 8 digits, so 0x23 becomes "00100011". Its last two digits are
        // "11", which gives COOL. For "00010010" the last two digits are "10" and digits 2–3 are
        // "01", so the COOL test fails and WARM is chosen.
        val str = "00000000${df5.toString(2)}".takeLast(8)
        if (str.substring(str.length - 2, str.length) == "11"
            || str.substring(2, 4) == "10") {
            deviceParam.autoModeType = AutoModeType.COOL
        } else if (str.substring(str.length - 2, str.length) == "10"
            || str.substring(2, 4) == "01") {
            deviceParam.autoModeType = AutoModeType.WARM
        }

        val df8 = value.substring(26, 28)
        // Only exactly 1 counts as a trigger. Any other value, including 2 or more, gives false.
        deviceParam.touchFlowTrigger = (df8.toInt(16) == 1)
    }

    /**
     * 除湿％表示・節電対応の可否をパースする
     * @param value  パースする公開値
     */
    private fun parseCdValue(value: String) {
        val df7 = value.substring(24, 26)

        // Bit 0x01 controls percent display.
        deviceParam.isDehumDispPercent = ((df7.toInt(16) and "01".toInt(16)) != 0)
        // Power saving needs bit 0x02 set and bit 0x20 clear. For example 0x02 gives true, but
        // 0x22 gives false.
        deviceParam.isPowerSavingSupport = (((df7.toInt(16) and "02".toInt(16)) != 0)
                && ((df7.toInt(16) and "20".toInt(16)) != "20".toInt(16)
                ))
    }

    /**
     * 風向・風速対応の可否をパースする
     * @param value  パースする公開値
     */
    private fun parseD0Value(value: String) {
        val df1 = value.substring(14, 16)

        val df1_04 = df1.toInt(16) and "04".toInt(16)
        val df1_08 = df1.toInt(16) and "08".toInt(16)
        val df1_20 = df1.toInt(16) and "20".toInt(16)

        // True if any one of bits 0x04, 0x08 or 0x20 is set. For example 0x10 alone gives false.
        deviceParam.isSupportWindDirectionSpeed = when {
            (df1_04 != 0) -> true
            (df1_08 != 0) -> true
            (df1_20 != 0) -> true
            else -> false
        }
    }

    /**
     * 熱画像対応の可否をパースする
     * @param value  パースする公開値
     */
    private fun parseC9Value(value: String) {
        val df6 = value.substring(22, 24)
        // Only bit 0x08 of this byte matters.
        deviceParam.isThermalImageSupport = ((df6.toInt(16) and "08".toInt(16)) != 0)
    }

    /**
     * 型に合った状態値を返す
     * @param str 文字列
     */
    private fun getOnOffStatus(str: String): OnOffStatus {
        // "02" maps to ON, not TESTRUN. An unknown code keeps the current deviceParam.onOffStatus.
        return when (str) {
            "00" -> OnOffStatus.OFF
            "01" -> OnOffStatus.ON
            "02" -> OnOffStatus.ON
            else -> deviceParam.onOffStatus
        }
    }

    /**
     * 型に合った状態値を返す
     * @param str 文字列
     */
    private fun getDriveMode(str: String): ModeType {
        return when (str) {
            // The auto cooling and auto heating codes collapse into plain COOL and WARM, so
            // parse02 stores their setpoints under the non-auto fields.
            ModeType.COOL.mode, ModeType.AUTO_COOL.mode -> ModeType.COOL
            ModeType.WARM.mode, ModeType.AUTO_WARM.mode -> ModeType.WARM
            ModeType.AUTO.mode -> ModeType.AUTO
            // Four distinct drying codes all become DEHUMIDIFICATION.
            ModeType.LAUNDRY.mode,
            ModeType.DEHUMIDIFICATION.mode,
            ModeType.MANUAL_DEHUMIDIFICATION.mode,
            ModeType.PREVENTION_CONDENSATION.mode -> ModeType.DEHUMIDIFICATION
            // Codes not listed, AI_MODE's "18" among them, keep the existing modeType.
            ModeType.BLAST.mode -> ModeType.BLAST
            else -> deviceParam.modeType
        }
    }

    private fun tempChanger(n: Int): Int {
        return if (n >= 400) {
            400
        } else if (n <= 0) {
            0
        } else {
            n
        }
    }

    private fun dehumChanger(n: Int): Int {
        return if (n >= 100) {
            100
        } else if (n <= 0) {
            0
        } else {
            n
        }
    }
}
