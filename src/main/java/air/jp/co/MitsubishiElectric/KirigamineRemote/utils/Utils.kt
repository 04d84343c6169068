/*
 * Collects app-wide helpers built on Android SharedPreferences and minimal-json. They read and
 * write login, token, activity-state and per-device values in the private preference file named by
 * PREFS_NAME, and one service flag in the default preference file. Most functions take a Context
 * that defaults to getContext(), so calling them without one needs either LocationUpdatesService
 * or MainActivity to hold a context. Device records live as one JSON array string that the set and
 * get pair parse, change and rewrite as a whole. The rest parses XML text by tag, runs the UDP
 * home check on a background dispatcher and picks PendingIntent flags by API level.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.utils

import air.jp.co.MitsubishiElectric.KirigamineRemote.Config
import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.LocationUpdatesService
import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.AirConditionerManager
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.ConfirmationParam
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomGeofencePlugin
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomGeofencePluginFunc
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomLocalStoragePluginFunc
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomNetworkCheckPluginFunc
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomUdpPluginFunc

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonObject

import java.io.IOException
import java.io.StringReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object Utils {
    /**
     * The key is stored in the default shared preferences, not in the PREFS_NAME file that
     * getLocalStorageValue reads, so the two helpers below must be used as a pair to see the same
     * value.
     */
    const val KEY_REQUESTING_LOCATION_UPDATES =
        "requesting_locaction_updates"

    /**
     * LocationUpdateServiceが起動しているか
     */
    fun requestingLocationUpdates(context: Context?): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false)
    }

    /**
     * LocationUpdateService起動状態を保存
     */
    fun setRequestingLocationUpdates(context: Context?, requestingLocationUpdates: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
            .apply()
    }

    /**
     * 緯度・経度を表示用に変換
     */
    fun getLocationText(location: Location?): String {
        // Builds the string by plain concatenation, so a location at 35.5, 139.25 gives "(35.5,
        // 139.25)".
        return if (location == null) "Unknown location" else "(" + location.latitude + ", " + location.longitude + ")"
    }

    /**
     * ローカルストレージの値を取得する
     */
    fun getLocalStorageValue(context: Context?, key: String): String? {
        context ?: throw NullPointerException() // context が null の場合、ここで例外が発生します。
        // Reads the private preference file named by PREFS_NAME, which is a different store from
        // the default preferences used for the location-updates flag.
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // 引数に渡された key に対応する値を取得できない場合は "" を返します。
        return preferences.getString(key, "")
    }

    /**
     * Returns the text of every element whose local name equals tag, in document order; for
     * "<a><b>x</b><b>y</b></a>" with tag "b" the result is ["x", "y"], and no match gives an empty
     * array.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun getXmlData(xmlData: String, tag: String): Array<String> {
        var str = arrayOf<String>()
        val factory = XmlPullParserFactory.newInstance()
        // With namespace awareness on, parser.name is the local name, so a prefixed element such
        // as "p:b" still matches tag "b".
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xmlData))
        var eventType = parser.eventType
        var name: String?
        var calcFlag = false
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> {}
                XmlPullParser.START_TAG -> {
                    name = parser.name
                    // calcFlag turns on at any matching start tag and turns off at the first
                    // matching end tag, so whitespace or text inside the element between child
                    // tags is also collected.
                    if (name == tag) calcFlag = true
                }

                XmlPullParser.END_TAG -> {
                    name = parser.name
                    if (name == tag) {
                        calcFlag = false
                    }
                }

                XmlPullParser.TEXT -> if (calcFlag) {
                    //結果を配列に要素を追加する処理
                    str += parser.text
                }
            }
            eventType = parser.next()
        }
        return str
    }

    /**
     * GPS情報を取得する処理
     * @return json形式でGPS情報を取得できる｜GPS未登録の場合はnullを返す
     */
    fun getGpsSettingInfo(context: Context = getContext()): JsonObject? {
        val data = CustomGeofencePlugin().getGPSDataFromLocalStorage(Const.GPS_DATA_KEY, context)
        // An empty stored value means nothing is registered and gives null; any other value must
        // parse as a JSON object, or Json.parse or asObject throws.
        return if (data == "") null else data.let { Json.parse(it).asObject() }
    }

    /**
     * ログインIDを取得する処理
     * @return ログインIDを取得
     */
    fun getLoginId(context: Context = getContext()): String {
        // A missing key already yields "" from getLocalStorageValue, so the elvis fallback only
        // covers a null stored value.
        return this.getLocalStorageValue(context, Const.LOGIN_ID_KEY) ?: ""
    }

    /**
     * 登録パスワードを取得する処理
     * @return パスワードを取得
     */
    fun getPassword(context: Context = getContext()): String {
        val data = CustomGeofencePlugin().getGPSDataFromLocalStorage(Const.PASSWORD_KEY, context)
        println("pass")
        return data
    }

    /**
     * ログイン時の名前を取得する処理
     * @return オペレーター名を取得
     */
    fun getOperatorName(context: Context = getContext()): String {
        return this.getLocalStorageValue(context, Const.OPERATOR_NAME) ?: ""
    }

    /**
     * ログイン時の名前を保存する処理
     * @param[operatorName]オペレーター名
     */
    fun setOperatorName(operatorName: String, context: Context = getContext()) {
        CustomLocalStoragePluginFunc.saveStringToLocalStorage(Const.OPERATOR_NAME, operatorName, context)
    }

    /**
     * contextを取得する処理
     */
    fun getContext(): Context {
        Log.v("Geofence", "getContext()が呼ばれました")
        val applicationContext: Context?

        if (LocationUpdatesService.utilsContextLocationUpdatesService == null) {
            Log.v("test", "LocationUpdateServiceは動いていません！！！！")
            applicationContext = MainActivity.getInstance().applicationContext
        } else {
            Log.v("test", "LocationUpdateServiceは動いています！！！！")
            applicationContext =
                LocationUpdatesService.utilsContextLocationUpdatesService
        }

        if (applicationContext == null){
            throw NullPointerException()
        }
        return applicationContext
    }

    /**
     * 位置情報サービスを起動するか判断する処理
     * @return Distanceで起動 / NonStartで非起動
     */
    fun judgeStartLocationUpdatesService(context: Context = getContext()): String {
        // The result depends only on the manager's gpsOnCheck flag; callers compare against the
        // literal strings "Distance" and "NonStart".
        if (AirConditionerManager.instance.gpsOnCheck) {
            return "Distance"
        } else {
            return "NonStart"
        }
    }

    /**
     * UDPパケットを送信してリモコンが自宅にあるか判定する処理
     * @return true / false
     */
    suspend fun isInside(verificationList: List<ConfirmationParam>, context: Context = getContext()): Boolean {
        // The work runs in a fresh scope on the Default dispatcher and this suspend function waits
        // for it, so a caller on the main thread is not blocked by the UDP exchange.
        val result = CoroutineScope(Dispatchers.Default).async {
            // In local mode the function returns false before any network or serial number checks
            // run.
            if (Config.useLocalMode) {
                Log.v("通信", "ローカル 在宅判定なし")
                return@async false
            }

            CustomNetworkCheckPluginFunc.isConnectedWifi(context)
            // Every serialNo must be at least 10 characters long, otherwise this throws. Only the
            // first 10 characters are sent.
            val macAddressList = verificationList.map { it.serialNo.substring(0, 10) }.toTypedArray()
            // The IP list is built in the same order as the serial list, so index i of both arrays
            // describes the same device.
            val ipAddressList = verificationList.map { it.ipAddress }.toTypedArray()
            val data =CustomUdpPluginFunc.detectOutsideOperation(
                macAddressList,
                ipAddressList,
                MainActivity.UDP_PORT
            )
            // parseBoolean gives true only for "true" in any letter case; a null or any other
            // reply counts as false.
            val isOutsideOperation = java.lang.Boolean.parseBoolean(data)
            Log.v("通信", "isInside：" + isOutsideOperation)
            return@async isOutsideOperation

        }
        return result.await()
    }

    /**
     * ActivityState保存用の関数
     */
    fun saveActivityState(value: String, context: Context = getContext()) {
        CustomLocalStoragePluginFunc.saveStringToLocalStorage(Const.ACTIVITY_STATE_KEY, value, context)
    }

    /**
     * ActivityStateをLocalStorageから取得する
     */
    fun getActivityState(context: Context = getContext()):String {
        return CustomGeofencePluginFunc.getGPSDataFromLocalStorage(Const.ACTIVITY_STATE_KEY, context)
    }

    /**
     * deviceInfoの値を任意の値に変更するメソッド
     * 値がない場合は新しく用意する
     * @param[targetSerialNo]対象となる機器のSerialNo
     * @param[key]変更したいキー
     * @param[value]変更したい値
     */
    fun setNativeLocalStorageToDeviceInfo(targetSerialNo: String, key: String, value: String, context: Context = getContext()) {
        // Reads the whole device list, changes or adds one record, and saves the full list back,
        // so concurrent calls can overwrite each other's changes.
        val getDeviceInfoValue = Utils.getLocalStorageValue(context, Const.DEVICE_INFO)
        val deviceInfoArrayJson = getDeviceInfoValue.let {
            if (it != "" && it != null) {
                Json.parse(it)
            } else {
                // With nothing stored the list starts as the empty array from
                // INIT_DEVICE_INFO_JSON.
                Json.parse(INIT_DEVICE_INFO_JSON)
            }
        }
        // Stored data that is valid JSON but not an array makes the call return without saving
        // anything.
        if (!deviceInfoArrayJson.isArray) {
            return
        }
        val deviceInfoArrayJsonArray = deviceInfoArrayJson.asArray()

        var targetFlg = false
        val list = arrayListOf<JsonObject>()

        //順番を崩さないために変更後の値をいれたリストを新しく用意
        deviceInfoArrayJsonArray.forEach { value1 ->
            val currentDeviceInfo = value1.asObject()
            // Each element must be an object with a string serialNo, or asObject or asString
            // throws. Every element with a matching serialNo is updated, not only the first.
            if (currentDeviceInfo["serialNo"].asString() == targetSerialNo) {
                targetFlg = true
                // JsonObject set replaces an existing member or adds it at the end.
                currentDeviceInfo[key] = value
            }
            list.add(currentDeviceInfo)
        }

        //該当機器の情報を持っていない場合は用意する
        if (!targetFlg) {
            // For stored [{"serialNo":"A1"}] with target "B2", key "name" and value "x", no
            // element matches, so {"serialNo":"B2","name":"x"} is appended after the existing
            // entry.
            val acInfoJson = JsonObject().also {
                it.add("serialNo", targetSerialNo)
                it.add(key, value)
            }
            list.add(acInfoJson)

        }
        // ArrayList toString joins each object's compact JSON with ", " inside brackets, which
        // still parses back as a JSON array.
        CustomLocalStoragePluginFunc.saveStringToLocalStorage(Const.DEVICE_INFO, list.toString(), context)

    }

    /**
     * deviceInfoから対象機器の情報を取得するメソッド
     * @param[serialNo]対象となる機器のSerialNo
     */
    fun getNativeLocalStorageToDeviceInfo(serialNo: String, context: Context = getContext()): JsonObject? {
        // Returns the first record whose serialNo equals serialNo; a missing or empty store, a
        // non-array value, or no match all give null.
        val getDeviceInfoValue = Utils.getLocalStorageValue(context, Const.DEVICE_INFO)
        val deviceInfoArrayJson = getDeviceInfoValue.let {
            if (it != "" && it != null) {
                Json.parse(it)
            } else {
                return null
            }
        }
        if (!deviceInfoArrayJson.isArray) {
            return null
        }
        val deviceInfoArrayJsonArray = deviceInfoArrayJson.asArray()

        deviceInfoArrayJsonArray.forEach { value1 ->
            val currentDeviceInfo = value1.asObject()
            if (currentDeviceInfo["serialNo"].asString() == serialNo) {
                // This is a non-local return from the forEach lambda, so the search stops at the
                // first match.
                return currentDeviceInfo
            }
        }
        return null
    }
    /**
     * Android 12以降の場合、PendingIntentのFLAG_MUTABLEを付加するメソッド
     * @param[pendingIntentFlags]適応するFlag
     */
    fun addPendingIntentFlagImmutable(pendingIntentFlags:Int):Int {
        // From API 31 (Android 12) FLAG_MUTABLE is ORed into the given flags; on older versions
        // the flags come back unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags or PendingIntent.FLAG_MUTABLE
        } else{
            pendingIntentFlags
        }
    }

    /**
     * RefreshTokenを取得する処理
     * @return トークンの文字列を取得
     */
    fun getRefreshToken(context: Context = getContext()): String {
        return this.getLocalStorageValue(context, Const.REFRESH_TOKEN) ?: ""
    }

    /**
     * IdTokenを取得する処理
     * @return トークンの文字列を取得
     */
    fun getIdToken(context: Context = getContext()): String {
        return this.getLocalStorageValue(context, Const.ID_TOKEN) ?: ""
    }

    /**
     * IdTokenをローカルストレージに保存する処理
     * @param value
     * @param context
     */
    fun saveIdToken(value: String, context: Context = getContext()) {
        CustomLocalStoragePluginFunc.saveStringToLocalStorage(Const.ID_TOKEN, value, context)
    }

    /**
     * AccessTokenをローカルストレージに保存する処理
     * @param value
     * @param context
     */
    fun saveAccessToken(value: String, context: Context = getContext()) {
        CustomLocalStoragePluginFunc.saveStringToLocalStorage(Const.ACCESS_TOKEN, value, context)
    }

    /**
     * RefreshTokenをローカルストレージに保存する処理
     * @param value
     * @param context
     */
    fun saveRefreshToken(value: String, context: Context = getContext()) {
        CustomLocalStoragePluginFunc.saveStringToLocalStorage(Const.REFRESH_TOKEN, value, context)
    }

    /**
     * ローカルストレージに保存された自宅位置情報を扱う
     */
    object HomePosition {
        /**
         * The stored value is decrypted first; if the result parses as a Double, the decrypted
         * string itself is returned, otherwise the fixed default string below is used.
         */
        fun getLat(context: Context?): String = CustomGeofencePluginFunc.decrypt(Utils.getLocalStorageValue(context, Const.HOME_LOCATION_LAT_KEY))
            .let {
                when (it.toDoubleOrNull()) {
                    is Double -> it
                    else -> "35.681382"
                }
            }
        fun getLon(context: Context?): String = CustomGeofencePluginFunc.decrypt(Utils.getLocalStorageValue(context, Const.HOME_LOCATION_LNG_KEY))
            .let {
                when (it.toDoubleOrNull()) {
                    is Double -> it
                    else -> "139.766084"
                }
            }

        /**
         * ローカルストレージの自宅位置情報と、サーバサイドの自宅位置情報が異なるかを判定する
         */
        fun check(context: Context?, lat: String, lon: String): Boolean {
            val currentLat = getLat(context)
            val currentLon = getLon(context)
            // The comparison is on strings, not numbers, so a server value of "35.50" against a
            // stored "35.5" counts as changed.
            val isLatChanged = (lat != currentLat)
            val isLonChanged = (lon != currentLon)
            Log.v(Const.GET_REQUEST_LOG, "自宅位置変更確認 storage:${currentLat},${currentLon}, server:${lat},${lon}")
            // 緯度・経度のいずれかが異なる場合はtrueを返す
            return isLatChanged or isLonChanged
        }
    }
    const val INIT_DEVICE_INFO_JSON = "[]"
    const val PREFS_NAME = "KirigamineRemote"
}
