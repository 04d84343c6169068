/*
 * Schedules and cancels one wake-up alarm per serial ID, each delivering a broadcast to
 * AlarmBroadcastReceiverGps. Shared companion state maps every serial to a PendingIntent request
 * code taken from a cycling counter, and a Mutex guards the map and counter across coroutines.
 * setAlarmManager assigns or reuses a serial's code, and cancelAlarmManager frees it, so setting a
 * live serial again reschedules its alarm instead of adding another.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote

import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// GPSアラームの管理クラス
class AlarmManagerGps{
    companion object {
        private var mSerialIdMap: MutableMap<String, Int> = mutableMapOf<String, Int>()
        private val mMutex = Mutex()
        private var mCountID: Int = Const.GEOFENCE_ALARM_MIN
            set(value) {
                // Worked wrap: after 1020 is handed out, 1021 is stored as 1000, so codes run 1000
                // to 1020.
                field = if (value > Const.GEOFENCE_ALARM_MAX) Const.GEOFENCE_ALARM_MIN else value // カウントアップし1020を超えたら初期値に戻す
            }

        /**
         * アラームマネージャーを設定
         */
        @SuppressLint("NewApi")
        suspend fun setAlarmManager(context: Context, interval: Long, serialId: String){
            // アラーム登録
            val myId = mMutex.withLock {
                // A serial already in the map keeps its code; only a new serial takes the next
                // counter value.
                if (!mSerialIdMap.containsKey(serialId)) {
                    // A code still held by another serial is skipped while a free one is left.
                    while (mSerialIdMap.containsValue(mCountID) && mSerialIdMap.size <= Const.GEOFENCE_ALARM_MAX - Const.GEOFENCE_ALARM_MIN) mCountID += 1
                    mSerialIdMap[serialId] = mCountID
                    // ID自動インクリメント
                    mCountID += 1
                }
                // Non-null in both branches, so the !! after the lock does not throw.
                mSerialIdMap[serialId]
            }!!
            Log.v(Const.ALARM_LOG,"serial:$serialId interval:$interval id:$myId")
            // If the cast fails, alarmManager is null and the alarm calls below are skipped
            // silently.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            val receiver = Intent(context, AlarmBroadcastReceiverGps::class.java)
            receiver.putExtra("ALARM_ID", myId)   // ユニークID
            receiver.putExtra("SERIAL_ID", serialId) // serialId

                // Same request code plus FLAG_UPDATE_CURRENT yields the same PendingIntent with
                // refreshed extras, so the new alarm replaces this serial's pending one.
                val pending = PendingIntent.getBroadcast(
                    context,
                    myId,
                    receiver,
                    Utils.addPendingIntentFlagImmutable(PendingIntent.FLAG_UPDATE_CURRENT)
                )
                // アラーム設定
                val triggerTime = System.currentTimeMillis() + interval
                val apiVersion = Build.VERSION.SDK_INT
                Log.i("FT不具合対応No7", "Use Device Android API: $apiVersion")
                // From API 23 the alarm fires once at triggerTime, even in idle mode, so repeating
                // needs another call; below that, setRepeating fires every interval until
                // cancelled.
                if (apiVersion >= Build.VERSION_CODES.M) {
                    // 設定時間通りに動くが使用使用上の難ありAndroid6.0以上
                    alarmManager?.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pending
                    )
                } else {
                    // 少し遅延が発生する
                    alarmManager?.setRepeating(
                        AlarmManager.RTC_WAKEUP, triggerTime,
                        interval, pending
                    )
                }
        }

        /**
         * アラームマネージャーのキャンセル
         */
        suspend fun cancelAlarmManager(context: Context,serialId:String): Boolean {
            // Removing under the lock both fetches the code and frees it for reuse.
            val myId = mMutex.withLock {
                mSerialIdMap.remove(serialId)
            } ?: run {
                return false // serialIdが存在しない場合はアラームが存在しないものとして処理を抜ける
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            val intent = Intent(context, AlarmBroadcastReceiverGps::class.java)
            // PendingIntent matching ignores extras, so this bare intent with the same component
            // and request code finds the one set earlier.
            val pending = PendingIntent.getBroadcast(
                context,
                myId,
                intent,
                Utils.addPendingIntentFlagImmutable(PendingIntent.FLAG_UPDATE_CURRENT)
            )
            alarmManager?.cancel(pending)
            pending.cancel()
            Log.v(Const.ALARM_LOG, "cancel id:$myId")

            return true
        }
    }
}
