/*
 * Turns GPS arrive and leave events for one air conditioner into power commands, and formats its
 * current mode for display. gpsControlRequest takes a snapshot of the serial, the power state and
 * the configured GPS action under the read lock. It then builds a list of encoded values:
 * judgeModeTemp supplies them for ON and a fixed pair is used for OFF. It returns early for no
 * change, notify-only or local mode; otherwise controlRequestCommon obtains control through
 * setOperator and posts the values to the server. The operator key is created once per serial by
 * getOperateKey and read back from local storage.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import air.jp.co.MitsubishiElectric.KirigamineRemote.Config
import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.R
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.HttpUtils
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils
import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

class AirConditionerDevice(serial: String) {
    /**
     * Read lock used to copy deviceInfo fields as consistent tuples before acting on them; it is
     * public, so other code can share it.
     */
    val lock = ReentrantReadWriteLock()
    // 現在のエアコンの基本設定状態, デバイス追加時はシリアルNo以外すべてnullか0が入っている
    val deviceInfo = DeviceParam()
    /**
     * Holds the ERRMSG text from the last SET_OPERATOR reply that reached the server; a failed
     * request leaves it as it was.
     */
    var errMsg: String = ""

    init {
        deviceInfo.serialNo = serial
    }

    @SuppressLint("SuspiciousIndentation")
    private fun judgeModeTemp() : List<String> {
        var keyList = listOf<String>()
        val (roomTemperature, coolTemperature, warmTemperature) = lock.read {
            Triple(
                deviceInfo.roomTemperature,
                deviceInfo.gpsInfo.returnHomeCoolTemperature,
                deviceInfo.gpsInfo.returnHomeWarmTemperature
            )
        }
        // The enable flags are copied in a second read block, separate from the temperatures.
        val (coolConditional, warmConditional) = lock.read {
            val gpsInfo = deviceInfo.gpsInfo
            Pair(
                gpsInfo.returnHomeCoolTemperatureConditional,
                gpsInfo.returnHomeWarmTemperatureConditional
            )
        }
        if (coolConditional && (roomTemperature > coolTemperature)) {
            Log.v(Const.SMART_LOG, "快適温度判定：upperLimit")
            // The chosen mode is recorded on gpsInfo even when the request ends up notify-only.
            deviceInfo.gpsInfo.returnHomeOnMode = ModeType.COOL
            // 風向・風量設定またはサーマル画像に非対応の場合、省エネ解除は送らない
            if (!deviceInfo.isSupportWindDirectionSpeed || !deviceInfo.isThermalImageSupport) {
                keyList = listOf(
                    setItInfo.decode08Value(deviceInfo, Decode08ValueFlag(false, false, true, false, true)),    // 通常モードに変更
                    setItInfo.decode01ValueOn(ModeType.COOL, coolTemperature))                        // 帰宅時快適温度に設定
            }else {
                // The flag is cleared before the list is built, so the decode08Value calls that
                // receive deviceInfo already see it false.
                deviceInfo.isPowerSaving = false
                // The values are sent in list order: normal mode, then the comfort temperature,
                // then power-saving release.
                keyList = listOf(
                    setItInfo.decode08Value(deviceInfo, Decode08ValueFlag(false, false, true, false, true)),    // 通常モードに変更
                    setItInfo.decode01ValueOn(ModeType.COOL, coolTemperature),                        // 帰宅時快適温度に設定
                    setItInfo.decode08Value(deviceInfo, Decode08ValueFlag(false, true, false, false, false))    // 省エネ解除
                )
            }
        } else if (warmConditional && (roomTemperature < warmTemperature)) {
            Log.v(Const.SMART_LOG, "快適温度判定：lowerLimit")
            deviceInfo.gpsInfo.returnHomeOnMode = ModeType.WARM
            // 風向・風量設定またはサーマル画像に非対応の場合、省エネ解除は送らない
            if (!deviceInfo.isSupportWindDirectionSpeed || !deviceInfo.isThermalImageSupport) {
                keyList = listOf(
                    setItInfo.decode08Value(deviceInfo, Decode08ValueFlag(false, false, true, false, true)),    // 通常モードに変更
                    setItInfo.decode01ValueOn(ModeType.WARM, warmTemperature))                        // 帰宅時快適温度に設定
            }else {
                deviceInfo.isPowerSaving = false
                keyList = listOf(
                    setItInfo.decode08Value(deviceInfo, Decode08ValueFlag(false, false, true, false, true)),    // 通常モードに変更
                    setItInfo.decode01ValueOn(ModeType.WARM, warmTemperature),                        // 帰宅時快適温度に設定
                    setItInfo.decode08Value(deviceInfo, Decode08ValueFlag(false, true, false, false, false))    // 省エネ解除
                )
            }
        } else {
            Log.v(Const.SMART_LOG, "快適温度判定：withinLimit")
            keyList = listOf()
        }
        return keyList
    }


    /**
     * ON uses returnHomeAction and any other request uses goOutAction. The result is UNNECESSARY
     * when power already matches, WITHIN_RANGE or WITHIN_RANGE_CANCEL when there is nothing to
     * send, VIRTUALLY_OK for notify-only, OK in local mode, and otherwise whatever
     * controlRequestCommon returns.
     */
    suspend fun gpsControlRequest(req: OnOffStatus, context: Context = Utils.getContext()): ControlResponse {

        // シリアル・電源状態・GPS動作設定をロック下で取得する
        val (serial, onoffStatus, gpsAction) = lock.read {
            Triple(
                deviceInfo.serialNo,
                deviceInfo.onOffStatus,    // onoffStatusはGPSイン、アウト時ともに共有
                if (req == OnOffStatus.ON) deviceInfo.gpsInfo.returnHomeAction else deviceInfo.gpsInfo.goOutAction
            )
        }

        // Compares against the snapshot rather than re-reading deviceInfo.
        if (onoffStatus == req) {
            Log.v(Const.SMART_LOG, "デバイスの電源がすでに${req}のため実行しない。")
            return ControlResponse.UNNECESSARY
        }
        val keyList =  when (req) {
            OnOffStatus.ON -> {
                judgeModeTemp()
            }
            OnOffStatus.OFF -> {
                listOf(
                    setItInfo.decode08Value(deviceInfo, Decode08ValueFlag(false, false, true, false, true)),
                    setItInfo.decode01ValueOff()
                )
            }
            else -> {
                listOf()
            }
        }
        // The temperature check runs before the notify-only check, so notify-only still reports
        // WITHIN_RANGE when no change is needed.
        if (keyList.isEmpty())
            return if (gpsAction == GPSONOFFActionStatus.NotifyOnly)
                ControlResponse.WITHIN_RANGE
            else
                ControlResponse.WITHIN_RANGE_CANCEL

        if (gpsAction == GPSONOFFActionStatus.NotifyOnly) {
            // 通知のみ
            return ControlResponse.VIRTUALLY_OK
        }

        // ローカルモード時の処理
        if(Config.useLocalMode){
            // In local mode only the stored power state changes; keyList is not sent anywhere.
            deviceInfo.onOffStatus = req
            Log.v(Const.SMART_LOG, "ローカル 電源${req}送信成功")
            return ControlResponse.OK
        }else {
            return controlRequestCommon(serial, keyList, context)
        }
    }

    /**
     * Sends the encoded values only after setOperator returns OPERATOR_OK. On HTTP failure a 401
     * clears the stored tokens and yields AUTHENTICATION_401, and any other failure yields NG.
     */
    private suspend fun controlRequestCommon(serial: String, itParamList: List<String>, context: Context = Utils.getContext()): ControlResponse {
        //制御権情報取得
        val operateResult: ControlResponse = setOperator(serial, context)

        // Read after setOperator, which saves a key through getOperateKey when none exists, so
        // this is the same key that was sent with SET_OPERATOR.
        val operatorKey: String =
            Utils.getNativeLocalStorageToDeviceInfo(serial, context)?.getString(Const.OPERATOR_KEY, "") ?: ""

        // Rejection, transport failure, an unknown result and 401 from setOperator are passed
        // through unchanged.
        if (operateResult != ControlResponse.OPERATOR_OK) {
            return operateResult
        }
        // reduce needs at least one item; gpsControlRequest returns before this point when the
        // list is empty. For example, ["A","B"] becomes "<VALUE>A</VALUE><VALUE>B</VALUE>".
        val codeParam = itParamList.map {
            "<VALUE>" + it + "</VALUE>"
        }.reduce { acc, s -> acc + s }

        val connectXml = "<USER_ID>" + Utils.getLoginId(context) + "</USER_ID><SERIAL>" + serial + "</SERIAL>"
        val postXml = "<CSV>" + connectXml + "<CONNECT>ON</CONNECT>" + "<OPERATE_KEY>" + operatorKey + "</OPERATE_KEY>" +
                "<FUNC_CLASS>1</FUNC_CLASS><CODE>" + codeParam + "</CODE>" + "</CSV>"

        Log.v("Smart_$serial", "controlRequestCommon")
        val result = HttpUtils().httpPostXml(Config.SMART_URL, postXml, context)
        var responseStatus: ControlResponse
        if (result.isSuccess()) {
            responseStatus = ControlResponse.OK
            Log.v("Smart_$serial", "電源ON or OFF送信成功")
        } else {
            Log.v("Smart_$serial", "電源ON or OFF送信失敗")
            if (result.isUnAuth()){
                // Stored tokens are replaced with empty strings so they are not reused after the
                // server rejects them.
                Utils.saveIdToken("", context)
                Utils.saveAccessToken("", context)
                Utils.saveRefreshToken("", context)
                responseStatus = ControlResponse.AUTHENTICATION_401
            }else
                responseStatus = ControlResponse.NG
        }
        return responseStatus
    }

    /**
     * Asks the server for control of the unit. It posts a SETTING_REQUEST carrying a SET_OPERATOR
     * command with CONTROL GET, the operator name and the operate key, then maps the reply's
     * RESULT: OK becomes OPERATOR_OK, NG becomes OPERATOR_REJECT, and anything else becomes
     * UNKNOWN.
     */
    private suspend fun setOperator(serial: String, context: Context = Utils.getContext()): ControlResponse{
        val operator = Utils.getOperatorName(context)
        val operateKey = getOperateKey(serial, context)

        val connectXml =
            "<USER_ID>" +Utils.getLoginId(context) + "</USER_ID>" +
                    "<PASSWORD>" + Utils.getPassword(context) + "</PASSWORD>"

        val codeXml =
            "<PARAMS>" + "<SERIAL_NO>" + serial + "</SERIAL_NO>" +
                    "<CONTROL>" + "GET" + "</CONTROL>" +
                    "<OPERATOR>" + operator + "</OPERATOR>" +
                    "<OPERATE_KEY>" + operateKey + "</OPERATE_KEY>" +
                    "<OPERATE_DEVICE>" + "2" + "</OPERATE_DEVICE></PARAMS>"

        val postXml =
            "<COMMAND>" +
                    "<NAME>" + "SET_OPERATOR" + "</NAME>" + codeXml +
                    "</COMMAND>"

        val settingReqXml = "<SETTING_REQUEST>" + connectXml + "<CODE>" + postXml + "</CODE></SETTING_REQUEST>"

        val resultXml = "<CSV>" + settingReqXml + "</CSV>"

        //setOperator <xml>Post送信
        Log.v("SettingRequest_$serial", "setOperator")
        val result = HttpUtils().httpPostXml(Config.SET_URL, resultXml, context)
        var responseResult : ControlResponse
        if (result.isSuccess()) {
            // Stored for any reply that arrived, before RESULT is inspected.
            errMsg = result.getXmlDataFirst("ERRMSG")
            Log.v("SettingRequest_$serial", "制御権通信成功")
            val response = result.getXmlDataFirst("RESULT")   //OK or NG
            when (response) {
                "OK" -> {
                    responseResult = ControlResponse.OPERATOR_OK
                }
                "NG" -> {
                    responseResult = ControlResponse.OPERATOR_REJECT
                }
                else -> {
                    responseResult = ControlResponse.UNKNOWN
                }
            }

        } else {
            Log.v("SettingRequest_$serial", "制御権通信失敗")
            // Same token clearing as in controlRequestCommon, but a non-401 failure here yields
            // OPERATOR_GET_NG.
            if (result.isUnAuth()){
                Utils.saveIdToken("", context)
                Utils.saveAccessToken("", context)
                Utils.saveRefreshToken("", context)
                responseResult = ControlResponse.AUTHENTICATION_401
            }else
                responseResult = ControlResponse.OPERATOR_GET_NG
        }
        return responseResult
    }

    /**
     * Returns the per-serial key from local storage, creating it only when the stored value is
     * missing or empty. A new key is the operator name, an underscore, and the current time
     * formatted as yyyyMMdd_HHmmssSSS. It then stays fixed for that serial until storage changes.
     */
    fun getOperateKey(serial: String, context: Context = Utils.getContext()): String {
        var operatorKey =
            Utils.getNativeLocalStorageToDeviceInfo(serial, context)?.getString(Const.OPERATOR_KEY, "") ?: ""
        // 未保存の場合はオペレータ名と日時から生成して保存する
        if(operatorKey == "") {
            val operatorName = Utils.getOperatorName(context)
            val formatter = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
            val cal = Calendar.getInstance()
            operatorKey = "${operatorName}_${formatter.format(cal.time)}"
            Utils.setNativeLocalStorageToDeviceInfo(serial, Const.OPERATOR_KEY, operatorKey, context)
            }
        Log.v("SettingRequest_$serial", "排他キー：" + operatorKey)
        return operatorKey
    }

    /**
     * Builds the mode label, temperature text and unit from deviceInfo, reading it without the
     * lock. Temperatures are stored in tenths, so 265 becomes "26.5" and 260 becomes "26.0" via
     * Float.toString.
     */
    fun getOperationSummary(context: Context = Utils.getContext()): AirconOperationSummary {
        var modeName: String
        var modeTem: String
        var modeTemUnit: String
        val unit = context.getString(R.string.temp_unit)
        when(deviceInfo.modeType)
        {
            ModeType.COOL ->{
                modeName = context.getString(R.string.cool)
                modeTem = (deviceInfo.settingTemperatureCool.toFloat() / 10f).toString()
                modeTemUnit = unit
            }
            ModeType.WARM ->{
                modeName = context.getString(R.string.warm)
                modeTem = (deviceInfo.settingTemperatureWarm.toFloat() / 10f).toString()
                modeTemUnit = unit
            }
            ModeType.AUTO ->{
                // AUTO is labelled by its sub-mode, and each sub-mode reads its own setting field.
                when(deviceInfo.autoModeType)
                {
                    AutoModeType.COOL ->{
                        modeName = context.getString(R.string.auto_cool)
                        modeTem = (deviceInfo.settingTemperatureAutoCool.toFloat() / 10f).toString()
                        modeTemUnit = unit
                    }
                    AutoModeType.WARM ->{
                        modeName = context.getString(R.string.auto_warm)
                        modeTem = (deviceInfo.settingTemperatureAutoWarm.toFloat() / 10f).toString()
                        modeTemUnit = unit
                    }
                    else ->{
                        modeName = context.getString(R.string.auto)
                        modeTem = (deviceInfo.settingTemperatureAuto.toFloat() / 10f).toString()
                        modeTemUnit = unit
                    }
                }
            }
            // Blast and dehumidification show no temperature, so both the value and the unit are
            // empty.
            ModeType.BLAST ->{
                modeName = context.getString(R.string.blast)
                modeTem = ""
                modeTemUnit = ""
            }
            ModeType.DEHUMIDIFICATION ->{
                modeName = context.getString(R.string.dehumidification)
                modeTem = ""
                modeTemUnit = ""
            }
            else->{
                modeName = ""
                modeTem = ""
                modeTemUnit = ""
            }
        }

        return AirconOperationSummary(modeName,modeTem,modeTemUnit)
    }


    companion object{
        /**
         * A single encoder is shared by every instance through the companion object.
         */
        private val setItInfo = SetItInfo()
    }



    val weakSettingDehum = 60
    val standardSettingDehum = 50
    val strongSettingDehum = 40

}
