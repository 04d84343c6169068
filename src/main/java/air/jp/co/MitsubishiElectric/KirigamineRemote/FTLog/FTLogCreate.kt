/*
 * Collects geofence field-test details in companion-object state through setter methods, most of
 * which also echo the new value to the Android log. setGeofenceLog turns the stored values into
 * one CSV row, appends it through StorageReadWrite, and posts the file contents as a JSON-like
 * string to Config.gpsFieldtestURL on a background coroutine. Call the setters before
 * setGeofenceLog, because each row uses whatever values were last stored, and unset fields keep
 * their initial values. homeLocationLog and controlGeofenceLog only write to the Android log and
 * touch no stored state.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.FTLog

import air.jp.co.MitsubishiElectric.KirigamineRemote.Config
import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.geofence.GeofenceService
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.HttpUtils
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.StorageReadWrite
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FieldTestテスト用のログ作成
 */
class FTLogCreate {
    /**
     * These values live in the companion object, so every caller in the process shares one set of
     * them.
     */
    companion object {
        /**
         * A new StorageReadWrite named geoFenceLog is assigned on every setGeofenceLog call.
         */
        private var geoFenceLog: StorageReadWrite? = null
        private var geoLat = 0.0
        private var geoLon = 0.0
        private var geoAccuracy = 0f
        private var isInside=false
        private var gpsStateString = ""
        private var batteryPercent = 0f
        private var geoEvent = ""
        private var geoEventTime = ""
        private var geoRun = ""
        private var geoRadius=0
        /**
         * Starts as ACTIVE, is changed only by changeDozeMode, and is written as the ninth CSV
         * column.
         */
        private var currentDozeMode="ACTIVE"

        //Geofence関係

        //自宅位置と半径をログに出力
        fun homeLocationLog(serial: Array<String>, areaRadius: List<Float>, homeLat: Double, homeLong: Double,
                            context: Context) {
            (serial zip areaRadius).forEach { (serialName, areaRadius) ->
                    Log.v(Const.GEOFENCE_LOG,"serial：${serialName} "+"自宅位置："+"${homeLat},${homeLong} "+"半径：${areaRadius}")
            }
        }

        //Geoencefunctionの起動と終了をログに出力
        fun controlGeofenceLog(request: GeofenceService.GeofenceRequest, serial:Array<String>, success:Boolean, context: Context){
            //登録リクエストと脱退リクエストの判別と表示
            var geofenceMethod=""
            // Any request other than START is reported as removeGeofences.
            if(request==GeofenceService.GeofenceRequest.START){
                geofenceMethod="addGeofences"
            }else{
                geofenceMethod="removeGeofences"
            }

            //成功したかしなかったか
            var successText=""
            if(success){
                successText="成功"
            }else{
                successText="失敗"
            }

            //登録・脱退地点のリストの洗い出しと表示
            val serials= serial.reduce { acc, s -> "$acc,$s"}
            //一般ログ報告
            Log.v(Const.GEOFENCE_LOG,"${serials}の${geofenceMethod} が${successText}")
        }

        //Geofenceのイベント
        fun setGeoEvent(event: String) {
            // Stored for the fourth CSV column.
            geoEvent = event
            Log.v("Geofence起動", geoEvent)
        }

        //現在時刻の取得
        private fun getToday():String {
            val date = Date()
            // A new formatter is built on each call, using the 24-hour HH field and the device's
            // default locale.
            val dateString = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            return dateString.format(date)
        }


        //geofenceイベント
        fun setEventTime() {
            // Records when this method runs, and that time is stamped on the next CSV row, not a
            // time carried by the geofence event.
            geoEventTime = getToday()
            Log.v("Geofenceイベント発火時刻",geoEventTime)
        }

        //取得した位置情報の精度　メートル
        fun setGeoAccuracy(accuracy: Float) {
            // Stored for the sixth CSV column.
            geoAccuracy = accuracy
            Log.v("Geofence精度", accuracy.toString())
        }

        //家領域の内側かどうか
        fun setIsInside(inside: Boolean) {
            // Stored for the seventh CSV column.
            isInside = inside
            Log.v("Geofence起動", isInside.toString())
        }

        //geofenceを起動した地点
        fun setGeoLocation(lat: Double, lon: Double) {
            // These become the first two CSV columns.
            geoLat = lat
            geoLon = lon
            Log.v("Geofence起動座標", "$geoLat,$geoLon")
        }

        //whichgeofence
        fun setGeofenceRun(geofenceRun: String) {
            // Stored for the fifth CSV column.
            geoRun=geofenceRun
            Log.v("Geofence起動", geofenceRun)
        }

        //openAreaRadius(住居判定範囲)
        //直接渡す
        fun setAreaRadius(areaRadius: Int) {
            // Stored for the eighth CSV column.
            geoRadius = areaRadius
            Log.v("Geofence起動", geoRadius.toString())
        }

        //Geofence動作ログ記録
        fun setGeofenceLog(context: Context = Utils.getContext()) {
            // With the flag off, nothing is written or posted, although the setters still update
            // the shared fields.
            if (Config.createGpsLogFlag==false){
                return
            }

            Log.v("FT用Geofenceログ","登録要求")
            // The returned activity string becomes the last CSV column.
            val activityType = Utils.getActivityState(context)
            Log.v("FT用Geofenceログ",activityType)


            //FT用ログストレージのインスタンスの生成
            geoFenceLog = StorageReadWrite(context, "geoFenceLog")

            //端末情報の取得
            val phoneName = if (Build.MODEL != "") Build.MODEL else "unknown"
            // Only an empty string falls back to unknown.
            val phoneOS = if (Build.VERSION.RELEASE != "") Build.VERSION.RELEASE else "unknown"
            val phoneSDK = Build.VERSION.SDK_INT
            // The three values are joined with underscores, so model M, release 12 and SDK 31 give
            // M_12_31.
            val device = "${phoneName}_$phoneOS" + "_$phoneSDK"

            // The column order is latitude, longitude, event time, event, run, accuracy, inside
            // flag, radius, Doze mode and activity. With no setter called yet, the row begins
            // 0.0,0.0,,,,0.0,false,0,ACTIVE.
            val text = "$geoLat,$geoLon,${geoEventTime},$geoEvent,$geoRun,${geoAccuracy},${isInside},$geoRadius,${currentDozeMode},${activityType}\n"
            //セーブ処理
            geoFenceLog!!.writeFile(text, true)
            //送信処理
            val streamToPost = "{" +
                    "\"body\":\"" + geoFenceLog!!.readFile() +
                    "\"," + "\"type\":" + "\"geoFence\"," + "\"device\":" + "\"$device\",\"deviceNum\":\"0\"}"

            // The row is appended to the file first, and then the whole file is sent, so the body
            // grows with every call.
            // The post runs in the background, so this method returns before it finishes.
            // Responses that are not a String are ignored.
            CoroutineScope(Dispatchers.Default).launch {
                //作成したログを送信
                val response = HttpUtils().httpPostCsv(Config.gpsFieldtestURL, streamToPost)

                if (response is String) {
                        Log.v("FT用ログを登録", response)

                }
            }

        }

        //バッテリーの残量取得
        private fun getBatteryPercent(): Float {
            // Calling registerReceiver with a null receiver returns the last sticky battery
            // broadcast without registering anything.
            val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                Utils.getContext().registerReceiver(null, ifilter)
            }
            val batteryPct: Float? = batteryStatus?.let { intent ->
                val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // The level is multiplied by 100 as an Int before the Float division, so level 45
                // on scale 50 gives 4500 / 50.0 = 90.0.
                level * 100 / scale.toFloat()
            }
            return batteryPct!!
        }

        //Dozeモードの記録
        fun changeDozeMode(mode:Boolean) {
            //ActiveかIdle
            if (mode) {
                // True is stored as IDLE and false as ACTIVE, and the value is read only when
                // setGeofenceLog builds its next row.
                currentDozeMode = "IDLE"
            } else {
                currentDozeMode = "ACTIVE"
            }
        }

    }
}
