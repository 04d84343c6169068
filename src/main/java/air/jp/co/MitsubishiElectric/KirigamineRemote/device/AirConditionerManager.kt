/*
 * Keeps the process-wide list of air conditioner devices and their go-out and return-home geofence
 * settings, guarded by a read-write lock in the companion, while each device also carries its own
 * lock for its info. updateGpsInfoToDeviceList rebuilds the list from given or stored JSON, and
 * update refreshes the listed devices from one XML request to the GET endpoint, then writes any
 * cleared go-out and return-home flags back to stored JSON. gpsControlRequest first checks adapter
 * and device state through the SMART endpoint and only then passes the on/off request to the
 * device. Lookups by serial number give defaults for unknown devices, and several getters delegate
 * to device-taking overloads inside runBlocking.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import air.jp.co.MitsubishiElectric.KirigamineRemote.Config
import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.geofence.GeofenceService
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomGeofencePluginFunc
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.HttpUtils
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils

import android.content.Context
import android.util.Log

import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonObject

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class AirConditionerManager {
    companion object {
        /**
         * mLock lives in the companion, so it guards deviceList whichever instance is used, and
         * the list is only ever replaced whole under its write lock.
         */
        val instance = AirConditionerManager()
        private val mLock = ReentrantReadWriteLock()
    }

    /**
     * Its order follows the member names of the GPS setting JSON last passed to
     * updateGpsInfoToDeviceList.
     */
    private var deviceList = ArrayList<AirConditionerDevice>()
    /**
     * Supplies the values placed in the CODE part of state requests in getAirConditionerState.
     */
    private var setItInfo = SetItInfo()

    // 帰宅・外出設定が有効な機器が一つでもあるか
    var gpsOnCheck = false
        get() = runBlocking {
            // True when at least one device has return-home or go-out enabled; an empty list gives
            // false.
            mLock.read {
                deviceList.any {
                    it.deviceInfo.gpsInfo.returnHomeSet || it.deviceInfo.gpsInfo.goOutSet
                }
            }
        }

    /**
     * Falls back to 500 when no device has this serial number.
     */
    fun getAreaRadius(serialNo: String): Int {
        return getAirConDevice(serialNo)?.deviceInfo?.gpsInfo?.areaRadius ?: 500
    }

    /**
     * An unknown serial number gives false here and in getGoOutSet.
     */
    fun getReturnHomeSet(serialNo: String): Boolean {
        return getAirConDevice(serialNo)?.deviceInfo?.gpsInfo?.returnHomeSet ?: false
    }

    fun getGoOutSet(serialNo: String): Boolean {
        return getAirConDevice(serialNo)?.deviceInfo?.gpsInfo?.goOutSet ?: false
    }

    //基本
    fun getDeviceName(serialNo: String): String {
        val airConDevice = getAirConDevice(serialNo)
        return runBlocking {
            getDeviceName(airConDevice)
        }
    }

    fun getReturnHomeOnMode(serialNo: String): ModeType {
        val airConDevice = getAirConDevice(serialNo)
        return runBlocking { getReturnHomeOnMode(airConDevice) }
    }

    fun getReturnHomeCoolTemperature(serialNo: String): Int {
        val airConDevice = getAirConDevice(serialNo)
        return runBlocking { getReturnHomeCoolTemperature(airConDevice) }
    }

    fun getReturnHomeWarmTemperature(serialNo: String): Int {
        val airConDevice = getAirConDevice(serialNo)
        return runBlocking { getReturnHomeWarmTemperature(airConDevice) }
    }

    fun getErrMsg(serialNo: String): String {
        val airConDevice = getAirConDevice(serialNo)
        return runBlocking { getErrMsg(airConDevice) }
    }

    fun getRoomTemperature(serialNo: String): Int {
        val airConDevice = getAirConDevice(serialNo)
        return runBlocking { getRoomTemperature(airConDevice) }
    }

    /**
     * Returns UNNECESSARY for an unknown serial and passes any state other than CONDITION_OK back
     * unchanged; only after CONDITION_OK does the device receive the on/off request.
     */
    suspend fun gpsControlRequest(serialNo: String, req: OnOffStatus, context: Context = Utils.getContext()): ControlResponse {
        val device = getAirConDevice(serialNo)
        if (device == null) {
            Log.v(Const.GEOFENCE_LOG, "デバイス情報なし")
            return ControlResponse.UNNECESSARY
        }
        val state = getAirConditionerState(device, context)
        if (state != ControlResponse.CONDITION_OK) {
            return state
        }
        return device.gpsControlRequest(req, context)
    }

    private suspend fun getAirConditionerState(device: AirConditionerDevice, context: Context = Utils.getContext()): ControlResponse {
        // Each of 2, 3, 5 and 9 is passed to setItInfo.decodeValue, wrapped in VALUE tags and
        // concatenated in that order.
        val decList = listOf(2, 3, 5, 9)
        val decCode : String = decList.map{
            "<VALUE>${setItInfo.decodeValue(it)}</VALUE>"
        }.reduce{ a, b -> a + b} // 今回使うのは4つなので畳み込み(reduce)を使って一つの文字列に
        val loginId = Utils.getLoginId(context)
        val userId = "<USER_ID>$loginId</USER_ID>"

        // Built under the device's read lock because another coroutine may be writing deviceInfo
        // at the same time.
        val smartRequest: String = device.lock.read {
            "<CSV>$userId<SERIAL>${device.deviceInfo.serialNo}</SERIAL><CONNECT>ON</CONNECT><CODE>$decCode</CODE></CSV>"
        }

        // In local mode no request is sent; the result is marked OK and CONDITION_OK is returned
        // without checking adapter status.
        if (Config.useLocalMode) {
            Log.v(Const.SMART_LOG, "ローカル エアコン状態取得要求")
            GetItInfo(device.deviceInfo).result = GetResult.OK
            return ControlResponse.CONDITION_OK
        }
        Log.v(Const.SMART_LOG, "エアコン状態取得要求")

        val res = HttpUtils().httpPostXml(Config.SMART_URL, smartRequest, context)

        // The response is applied to deviceInfo under the write lock, and the result is then read
        // back through a new GetItInfo on the same deviceInfo.
        device.lock.write {
            GetItInfo(device.deviceInfo, res)
        }

        val result = GetItInfo(device.deviceInfo).result

        if (result == GetResult.NG) {
            Log.v(Const.SMART_LOG, "状態取得要求 失敗")
            // A 401 clears the stored ID, access and refresh tokens and reports
            // AUTHENTICATION_401; any other failure gives CONDITION_NG.
            return if (res.isUnAuth()) {
                Utils.saveIdToken("", context)
                Utils.saveAccessToken("", context)
                Utils.saveRefreshToken("", context)
                ControlResponse.AUTHENTICATION_401
            } else {
                ControlResponse.CONDITION_NG
            }
        }

        //アルコンステータスチェック
        return device.lock.read {
            Log.v(Const.SMART_LOG, "エアコン状態：${device.deviceInfo}")
            // Adapter status is checked before the abnormal flag, so a device failing both reports
            // CONDITION_IT_STATUS.
            if(device.deviceInfo.adapterStatus != "NORMAL"){
                ControlResponse.CONDITION_IT_STATUS
            }
            else{
                if (device.deviceInfo.isAbnormalState) {
                    ControlResponse.CONDITION_ABNORMAL
                } else {
                    ControlResponse.CONDITION_OK
                }
            }
        }
    }

    /**
     * Runs on Dispatchers.IO and returns a Deferred that callers await for the Boolean; a null
     * jsonString uses stored settings, and false comes only when those are missing too.
     */
    fun updateGpsInfoToDeviceList(jsonString: String?, context: Context = Utils.getContext()): Deferred<Boolean> = CoroutineScope(Dispatchers.IO).async{
        //jsonStringがnullの場合は保存された情報を使う
        val gpsSettingObject = jsonString?.let { Json.parse(it).asObject() } ?: Utils.getGpsSettingInfo(context) ?: return@async false
        // The list is rebuilt in the order of the JSON member names, reusing the existing device
        // object for a known serial and creating a new one otherwise; devices absent from the JSON
        // are dropped.
        gpsSettingObject.names()
            .map{getAirConDevice(it) ?: AirConditionerDevice(it)}
            .let{ mLock.write { deviceList = it as ArrayList<AirConditionerDevice> } }

        mLock.read {
            // zip pairs devices and JSON members by position, which lines up because the list was
            // just built from names() in the same member order.
            deviceList.zip(gpsSettingObject).forEach { (device, gpsInfoForEachDevice) -> updateDeviceGpsInfo(device, gpsInfoForEachDevice)}
        }
        true
    }

    /**
     * Copies the GPS fields and device name from one JSON member into the device; an action string
     * that findByValue does not match falls back to NotifyOnly.
     */
    private fun updateDeviceGpsInfo(device: AirConditionerDevice, gpsInfoForEachDevice: JsonObject.Member) {
        device.lock.write {
            with(gpsInfoForEachDevice.value.asObject()) {
                get(Const.GPS_INFO).asObject().also {
                    with(device.deviceInfo.gpsInfo) {
                        areaRadius = it.get("areaRadius").asInt()
                        returnHomeSet = it.get(Const.GPS_RETURN_HOME_SET).asBoolean()
                        returnHomeAction =
                            GPSONOFFActionStatus.findByValue(it.get("returnHomeAction").asString())
                                ?: GPSONOFFActionStatus.NotifyOnly
                        returnHomeCoolTemperature = it.get("returnHomeCoolTemperature").asInt()
                        returnHomeWarmTemperature = it.get("returnHomeWarmTemperature").asInt()
                        goOutSet = it.get(Const.GPS_GO_OUT_SET).asBoolean()
                        goOutAction =
                            GPSONOFFActionStatus.findByValue(it.get("goOutAction").asString())
                                ?: GPSONOFFActionStatus.NotifyOnly
                    }
                }
                device.deviceInfo.deviceName = get(Const.DEVICE_NAME).asString()
                //ログ出力
                Log.v("updateGpsInfoToDevice", device.deviceInfo.toString())
            }
        }
    }

    /**
     * Linear search under mLock's read lock; returns null when no device has the serial.
     */
    private fun getAirConDevice(serialNo: String) : AirConditionerDevice?{
        return runBlocking {
            mLock.read { deviceList.firstOrNull { it.deviceInfo.serialNo == serialNo } }
        }
    }

    fun getDeviceOperationSummary(serialNo: String, context: Context = Utils.getContext()): AirconOperationSummary {
        val airConDevice = getAirConDevice(serialNo)
        return runBlocking {
            getDeviceOperationSummary(airConDevice, context)
        }
    }

    /**
     * Every serial must map to a known device; if any is missing, STORAGE_DELETE is returned for
     * all serials with empty names before any request. Past local mode serialNos must not be
     * empty, since reduce on an empty list throws.
     */
    suspend fun update(serialNos: List<String>, context: Context = Utils.getContext()): Pair<InfoResponse, List<ConfirmationParam>> = CoroutineScope(Dispatchers.IO).async {
        val deviceList = serialNos.mapNotNull{getAirConDevice(it)}
        if (serialNos.size != deviceList.size) {
            return@async InfoResponse.STORAGE_DELETE to serialNos.map {
                ConfirmationParam(
                    serialNo = it,
                    deviceName = ""
                )
            }
        }
        //ローカルモード
        if(Config.useLocalMode){
            Log.v(Const.GET_REQUEST_LOG, "ローカル 機器情報更新")
            return@async InfoResponse.OK to deviceList.map{ConfirmationParam(
                serialNo = it.deviceInfo.serialNo,
                deviceName = it.deviceInfo.deviceName
            )}
        }

        //ログイン認証
        val login = "<USER_ID>${Utils.getLoginId(context)}</USER_ID><PASSWORD>${Utils.getPassword(context)}</PASSWORD>"

        val serialCommand = serialNos.map{serialNo ->
            "<COMMAND><NAME>GET_DEVICE_INFO</NAME><PARAMS><TYPE>DEVICE_INFO,GPS_DATA</TYPE><SERIAL_NO>$serialNo</SERIAL_NO></PARAMS></COMMAND>"
        }.reduce{a, b -> a + b}
        val homeLocationCommand = "<COMMAND><NAME>GET_HOME_LOCATION</NAME></COMMAND>"

        val body = "<CSV><GET_REQUEST>$login<CODE>$homeLocationCommand$serialCommand</CODE></GET_REQUEST></CSV>"

        val result = HttpUtils().httpPostXml(Config.GET_URL, body, context)

        // On failure the current names are still returned; a 401 also clears the stored tokens and
        // changes the code to AUTHENTICATION_401 while keeping the list.
        if (!result.isSuccess()) {
            Log.v(Const.GET_REQUEST_LOG, "機器情報更新失敗")
            return@async (InfoResponse.NG to deviceList.map{ConfirmationParam(
                serialNo = it.deviceInfo.serialNo,
                deviceName = it.deviceInfo.deviceName
            )}).let{
                // 401エラーを判断
                if (result.isUnAuth()) {
                    Utils.saveIdToken("", context)
                    Utils.saveAccessToken("", context)
                    Utils.saveRefreshToken("", context)
                    InfoResponse.AUTHENTICATION_401 to it.second
                } else {
                    it
                }
            }
        }

        //自宅位置変更チェック
        val latitude = result.getXmlDataFirst("LATITUDE")
        val longitude = result.getXmlDataFirst("LONGITUDE")
        // Empty latitude and longitude mean no home location came back, so it counts as unchanged;
        // otherwise HomePosition.check decides.
        val isHomeLocationChanged = if (latitude == "" && longitude == "")
            false
        else Utils.HomePosition.check(context, latitude, longitude)

        //端末xmlの取得
        val existSerialArray = result.getXmlData("SERIAL_NO").toList()

        fun xmlItemList(item:String) = result.getXmlData(item).toList()
        // Each tag is read as one list over the whole response; xmlItem and xmlOnOffItem give ""
        // or false when a tag has fewer values than the index.
        val xmlDeviceList = listOf("DEVICE_NAME","IP_ADDRESS","OUTSIDE_OPERATION","FARMWARE_UPDATE",
            "MAX_TEMPERATURE","MIN_TEMPERATURE","MAX_TEMPERATURE_FUNCTION","MIN_TEMPERATURE_FUNCTION").associate{it to xmlItemList(it)}

        fun xmlItem(index:Int, itemName:String): String {
            return xmlDeviceList[itemName]?.getOrNull(index) ?: ""
        }
        fun xmlOnOffItem(index:Int, itemName:String): Boolean {
            return xmlDeviceList[itemName]?.getOrNull(index)?.OnOfftoBoolean() ?: false
        }
        val ret = arrayListOf<ConfirmationParam>()

        //軸制御で削除や名前変更に同期する
        val groupedDevices = serialNos.groupBy(
            { if(existSerialArray.contains(it)) "exist" else "delete" },
            { getAirConDevice(it) }
        )

        // Index i counts only existing devices and picks the i-th value of each tag, so it relies
        // on the response listing devices in that same order.
        groupedDevices["exist"]?.forEachIndexed { i, device ->
            device?.lock?.write {
                with(device.deviceInfo) {
                    //基本
                    deviceName = xmlItem(i, "DEVICE_NAME")
                    ipAddress = xmlItem(i, "IP_ADDRESS")
                    outsideOperation = xmlOnOffItem(i, "OUTSIDE_OPERATION")
                    firmwareUpdate = xmlOnOffItem(i, "FARMWARE_UPDATE")
                    //GPS
                    with(gpsInfo) {
                        // Temperatures are stored times ten: "25.5" becomes 255, and a missing
                        // value defaults to "30" or "20", giving 300 or 200.
                        returnHomeCoolTemperature =
                            ((xmlDeviceList["MAX_TEMPERATURE"]?.getOrNull(i) ?: "30").toFloat() * 10).toInt()
                        returnHomeWarmTemperature =
                            ((xmlDeviceList["MIN_TEMPERATURE"]?.getOrNull(i) ?: "20").toFloat() * 10).toInt()
                        returnHomeCoolTemperatureConditional =
                            xmlOnOffItem(i, "MAX_TEMPERATURE_FUNCTION")
                        returnHomeWarmTemperatureConditional =
                            xmlOnOffItem(i, "MIN_TEMPERATURE_FUNCTION")
                    }
                    //初期化
                    if (!(!isHomeLocationChanged && outsideOperation)) {
                        with(gpsInfo) {
                            goOutSet = false
                            returnHomeSet = false
                        }
                    }
                    Log.v(Const.GET_REQUEST_LOG, this.toString())
                    ret.add(ConfirmationParam(
                        serialNo,
                        ipAddress,
                        deviceName,
                        false,
                        outsideOperation,
                        firmwareUpdate,
                        isHomeLocationChanged
                    ))
                }
            }
        }

        // Devices the server no longer lists are reported with their last known info and true in
        // the argument where existing devices get false.
        groupedDevices["delete"]?.forEach { device ->
            device?.lock?.read {
                device.deviceInfo.let { info ->
                    ret.add(ConfirmationParam(
                        info.serialNo,
                        info.ipAddress,
                        info.deviceName,
                        true,
                        info.outsideOperation,
                        info.firmwareUpdate,
                        isHomeLocationChanged
                    ))
                }
            }
        }

        // Only existing devices, whose flags may have just been cleared, are written back to
        // stored settings.
        updateAllGpsSettingInfo(groupedDevices["exist"], context)

        Log.v(Const.GET_REQUEST_LOG, "自宅位置変更:$isHomeLocationChanged")
        Log.v(Const.GET_REQUEST_LOG, "機器情報更新:$ret")
        return@async InfoResponse.OK to ret
    }.await()

    /**
     * Does nothing without stored settings, and null entries are skipped. The return inside read
     * and forEach leaves the whole method, so a device whose serial or GPS_INFO entry is absent
     * from stored JSON stops the save for every device.
     */
    fun updateAllGpsSettingInfo(updatedDevices: List<AirConditionerDevice?>?, context: Context = Utils.getContext()) {
        val gpsSettingInfo = Utils.getGpsSettingInfo(context) ?: return
        updatedDevices.orEmpty().forEach{ airconDevice ->
            airconDevice?.lock?.read {
                with(airconDevice.deviceInfo){
                    val jsonDevice = (gpsSettingInfo[serialNo] as? JsonObject)
                        ?: return
                    //更新反映
                    val jsonGpsInfo = (jsonDevice[Const.GPS_INFO] as? JsonObject)
                        ?: return
                    jsonGpsInfo.set(Const.GPS_GO_OUT_SET, gpsInfo.goOutSet)
                    jsonGpsInfo.set(Const.GPS_RETURN_HOME_SET, gpsInfo.returnHomeSet)
                }
            }
        }
        // The whole edited JSON is written to local storage in one call.
        CustomGeofencePluginFunc.saveGpsDataToLocalStorage(gpsSettingInfo.toString(), context)
    }

    /**
     * Starts geofencing, under mLock's read lock, for every serial with either flag set; nothing
     * is started when none has one.
     */
    fun runAllDeviceGpsService(context: Context = Utils.getContext()){
        mLock.read {
            val targetSerial = deviceList
                .filter { it.deviceInfo.gpsInfo.returnHomeSet || it.deviceInfo.gpsInfo.goOutSet }
                .map{it.deviceInfo.serialNo}.toTypedArray()
            if (targetSerial.isNotEmpty()) {
                GeofenceService.controlGeofence("start", targetSerial, context, false)
                Log.v(Const.GEOFENCE_LOG, "Start: ${targetSerial}")
            }
        }
    }

    /**
     * Flags are combined across devices, so one device with only return-home and another with only
     * go-out give AnyDeviceBothReturnAndGoOutSet.
     */
    fun getDevicesGpsNotificationType(): DevicesGpsNotificationType =
        mLock.read {
            val isAnyReturnHomeEnabled = deviceList.any{
                it.deviceInfo.gpsInfo.returnHomeSet
            }
            val isAnyGoOutEnabled = deviceList.any {
                it.deviceInfo.gpsInfo.goOutSet
            }
            when{
                isAnyReturnHomeEnabled && isAnyGoOutEnabled -> DevicesGpsNotificationType.AnyDeviceBothReturnAndGoOutSet
                isAnyReturnHomeEnabled -> DevicesGpsNotificationType.AnyDeviceOnlyReturnHomeSet
                isAnyGoOutEnabled -> DevicesGpsNotificationType.AnyDeviceOnlyGoOutSet
                else -> DevicesGpsNotificationType.None
            }
        }
}
