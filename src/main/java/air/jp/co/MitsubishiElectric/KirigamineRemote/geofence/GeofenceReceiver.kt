/*
 * Receives geofence transition broadcasts, turns them into a GeofencingEvent and passes valid
 * events to GeofenceDeviceController for the power on/off decision. Intents with another action,
 * and events that report an error, are recorded through FTLogCreate instead. A null event returns
 * without any log.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.geofence

import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.FTLog.FTLogCreate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

/**
 * Geofence遷移レシーバ.
 */
class GeofenceReceiver : BroadcastReceiver() {
    /**
     * [BroadcastReceiver]を拡張する各Receiverの受信処理本体を実行する。
     *
     * @param context [Context]
     * @param intent [Intent]
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Only this action is processed, and any other action is logged as FailGetIntent.
        if (ACTION_GEOFENCE_TRANSITION == intent.action) {
            Log.v(Const.GEOFENCE_LOG, "Geofenceレシーブ")
            // The event time is stamped before parsing, so it is set for both the error path and
            // the success path.
            FTLogCreate.setEventTime()
            // check for Geofencing API error:
            val geofencingEvent: GeofencingEvent = GeofencingEvent.fromIntent(intent) ?: return

            // The error code is turned into a readable name and logged. The method then returns
            // without touching any device.
            if (geofencingEvent.hasError()) {
                val errMsg: String = GeofenceErrorMessages.getErrorCode(geofencingEvent.errorCode)
                Log.e("Geofenceエラー", errMsg)

                FTLogCreate.setGeofenceRun("GeofenceError")
                FTLogCreate.setGeofenceLog(context)

                return
            }

            GeofenceDeviceController(context).checkPowerOnOff(geofencingEvent)
        } else {
            FTLogCreate.setGeofenceRun("FailGetIntent")
            FTLogCreate.setGeofenceLog(context)
        }
    }

    /**
     * Maps three GeofenceStatusCodes values to fixed names; every other code maps to
     * "unknown_geofence_error".
     */
    object GeofenceErrorMessages {
        fun getErrorCode(errorCode: Int): String {
            return when (errorCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "geofence_not_available"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "geofence_too_many_geofences"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "geofence_too_many_pending_intents"
                else -> "unknown_geofence_error"
            }
        }
    }

    companion object {
        /**
         * onReceive compares intent.action against this value.
         */
        const val ACTION_GEOFENCE_TRANSITION =
            "air.jp.co.MitsubishiElectric.KirigamineRemote.ACTION_GEOFENCE_TRANSITION"
    }
}
