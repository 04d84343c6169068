/*
 * Handles the alarm broadcast scheduled by AlarmManagerGps: it reads the serial ID from the intent
 * and reports a finished out-timer with status OUT to GeofenceDeviceController.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote

import air.jp.co.MitsubishiElectric.KirigamineRemote.device.GeofenceStatus
import air.jp.co.MitsubishiElectric.KirigamineRemote.geofence.GeofenceDeviceController
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlarmBroadcastReceiverGps : BroadcastReceiver() {

    /**
     * A missing SERIAL_ID extra makes the !! throw; a missing ALARM_ID falls back to 0xff and is
     * only logged.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // アラームからの情報取得
        // 情報の紐づけ用のユニークID
        val alarmId = intent.getIntExtra("ALARM_ID", 0xff)
        // serialID
        val serialId:String = intent.getStringExtra("SERIAL_ID")!!
        Log.v(Const.ALARM_LOG,"serialId:"+serialId)

        Log.v(Const.ALARM_LOG, "AlarmBroadcastReceiverGps [ALARM_ID] -> " + alarmId)
        // The report runs later on Dispatchers.Default in a new scope that nothing here cancels.
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            // タイマー終了としてOUT状態を通知
            GeofenceDeviceController(context).outTimerDone(
                serialId,
                GeofenceStatus.OUT
            )
        }

    }
}
