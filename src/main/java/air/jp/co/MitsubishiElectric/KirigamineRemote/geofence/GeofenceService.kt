/*
 * Registers and removes geofences around the saved home position, one per serial, and logs each
 * outcome. controlGeofence sends each request to a start or stop path and attaches listeners that
 * call success or failure when the returned Task completes. On success, location updates are
 * switched by whether any stored geofence remains, then per-serial alarms are cancelled off the
 * calling thread. check gates start and restart on permission and doze-mode checks, and the state
 * helpers read and write each stored geofence's status.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.geofence

import air.jp.co.MitsubishiElectric.KirigamineRemote.FTLog.FTLogCreate
import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import air.jp.co.MitsubishiElectric.KirigamineRemote.AlarmManagerGps
import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.AirConditionerManager
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.GeofenceStatus
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomOSSettingPluginFunc
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils

import android.content.Context
import android.util.Log

import com.google.android.gms.tasks.Task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GeofenceService : GeofenceAPI(Const.GEOFENCE_CODE) {

    enum class GeofenceRequest {
        START, STOP
    }

    fun getKey(): String = mKey

    fun check(control: String, serial: Array<String>, context: Context) : String {
        // serial must hold at least one entry, because reduce throws on an empty array before any
        // check runs.
        Log.v(Const.GEOFENCE_LOG, control+"Geofence check serial:"+serial.reduce { acc, s -> "$acc,$s" })
        // A "stop" request skips every check and returns an empty string.
        if (control != "stop") {
            val activity = MainActivity.getInstance()
            //------------権限許可関係の確認---------------------------
            val hasPermission = hasPermission()
            //---------------------------------------------------
            val statusPermission = CustomOSSettingPluginFunc.checkPermission(activity, hasPermission)
            //------------ドーズモード関係の確認-----------------------
            val statusDozeMode =
                CustomOSSettingPluginFunc.checkDozeMode(context, activity)
            //---------------------------------------------------
            if(statusPermission&&statusDozeMode) {
                // This is reached only when both checks pass, so an unknown control returns
                // PERMISSION_DENIED if a check fails and throws only when both pass.
                return when (control) {
                    "start" -> {
                        if (exist(
                                serial, context
                            )
                        ) "NO_ERROR" else ""
                    }
                    "restart" -> {
                        // Restart inverts start's result: when exist reports true, start yields
                        // "NO_ERROR" and restart yields "", and the reverse when it reports false.
                        if (exist(
                                serial, context
                            )
                        ) "" else "NO_ERROR"
                    }
                    else -> throw IllegalStateException("error controlGeofence")
                }
            }else{
                Log.v(Const.GEOFENCE_LOG, "SETGET_RESPONSEイベント：PERMISSION_DENIED")
                return "PERMISSION_DENIED"
            }
        }
        return ""
    }
    /**
     * ジオフェンスのモード設定
     */
    fun controlGeofence(
        control: String,
        serial: Array<String>,
        context: Context,
        needToggleLocationUpdate: Boolean = true,
    ): Task<Void> {
        Log.v(Const.GEOFENCE_LOG, control+"Geofence serial:"+serial.reduce { acc, s -> "$acc,$s" })
        // "restart" reuses the start path with the default true for needToggleLocationUpdate, so
        // the passed flag only affects "start".
        return when (control) {
            "start" -> commonStartGeofence(serial, context, needToggleLocationUpdate)
            "stop" -> commonStopGeofence(serial, context)
            "restart" -> commonStartGeofence(serial, context)
            else -> throw IllegalStateException("controlGeofence error")
        }
    }

    /**
     * 自宅ジオフェンス（Start、Restart）処理
     */
    private fun commonStartGeofence(
        serial: Array<String>,
        context: Context,
        needToggleLocationUpdate: Boolean = true,
    ): Task<Void> {
        val lat = Utils.HomePosition.getLat(context).toDouble()
        val lon = Utils.HomePosition.getLon(context).toDouble()
        val radiusArray = serial.map { AirConditionerManager.instance.getAreaRadius(it).toFloat() }
        // zip pairs each serial with the radius at the same index: serials [A, B] with radii [100,
        // 250] give a fence for A of radius 100 and one for B of 250, both centred on the same
        // home point.
        val geofences = serial.zip(radiusArray) { s, r ->
            builder(s, lat, lon, r)
        }
        val geofencingRequest = getGeofencingRequest(geofences)
        FTLogCreate.homeLocationLog(serial, radiusArray, lat, lon, context)
        // The listeners are added to the returned Task, so success or failure runs when the
        // caller's Task completes.
        return startGeofence(geofencingRequest, context)
            .addOnSuccessListener {
                success(GeofenceRequest.START, serial, context, needToggleLocationUpdate)
            }.addOnFailureListener {
                failure(GeofenceRequest.START, serial, context)
            }
    }

    /**
     * ジオフェンス（Stop）処理
     */
    private fun commonStopGeofence(serial: Array<String>, context: Context): Task<Void> {
        return stopGeofence(serial, context)
            .addOnSuccessListener {
                success(GeofenceRequest.STOP, serial, context)
            }.addOnFailureListener {
                failure(GeofenceRequest.STOP, serial, context)
            }
    }

    /**
     * ジオフェンス操作成功後の処理
     */
    internal fun success(
        request: GeofenceRequest,
        serial: Array<String>,
        context: Context,
        needToggleLocationUpdate: Boolean = true,
    ) {
        // 登録済みジオフェンスの有無に応じて、位置情報の取得を開始・停止する
        if (needToggleLocationUpdate) {
            // Nothing is toggled when no activity instance exists, but the alarm and log step
            // below still runs.
            MainActivity.getInstance()?.let {
                if (getAll(context).isNotEmpty()) {
                    it.startLocationUpdate()
                } else {
                    it.stopLocationUpdate()
                }
            }
        }

        // This work runs in a new coroutine on the default dispatcher, so success returns before
        // the alarms are cancelled.
        CoroutineScope(Dispatchers.Default).launch {
            serial.forEach {
                AlarmManagerGps.cancelAlarmManager(context, it)
            }
            FTLogCreate.controlGeofenceLog(request, serial, true, context)
        }
    }

    /**
     * ジオフェンス操作失敗後の処理
     */
    internal fun failure(
        request: GeofenceRequest,
        serial: Array<String>,
        context: Context,
    ) {
        FTLogCreate.controlGeofenceLog(request, serial, false, context)
    }

    /**
     * ジオフェンス状態の保存
     * @param serial 対象のシリアル、nullの場合は全件が対象
     * @param status 保存する状態
     * @param context
     *
     * @return 保存した状態ならtrue 保存するものがなければfalse
     */
    fun saveGeofenceState(serial: List<String>?, status: GeofenceStatus, context: Context = Utils.getContext()): Boolean {
        // filter keeps the same info objects, so setting status below changes entries inside all,
        // and saveAll then writes matched and unmatched entries together: with stored [A, B] and
        // serial [B], only B changes, then A and B are saved.
        val all = getAll(context)
        all
            .filter { serial == null || serial.contains(it.identifier) }
            .apply {
                forEach { info ->
                    info.status = status.status
                    Log.v(Const.GEOFENCE_LOG, "----Geofence状態保存---- "+info.identifier+","+info.status)
                }
            }.let {
                // When no stored entry matches, nothing is saved and false is returned.
                if(it.isNotEmpty()){
                    return saveAll(all, context)
                }
                return false
            }
    }

    /**
     * ジオフェンス状態の取得
     * @param serial シリアル
     * @param context
     *
     * @return ステータス、無ければSUSPEND
     */
    fun getGeofenceState(serial: String, context: Context = Utils.getContext()): GeofenceStatus {
        getAll(context)
            .filter { it.identifier == serial }.forEach {
                Log.v(Const.GEOFENCE_LOG, "----Geofence状態取得---- "+it.identifier+","+it.status)
                // This return leaves getGeofenceState from inside the inline forEach, so the first
                // matching entry decides the result, and SUSPEND comes only when none match.
                return GeofenceStatus.findByValue(it.status)
            }
        return GeofenceStatus.SUSPEND
    }
}
