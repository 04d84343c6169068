/*
 * Receives activity-transition broadcasts, walks every transition event in the intent, logs each
 * event's activity and transition as names from the two maps, and stores the activity name through
 * Utils.saveActivityState. Broadcasts without a transition result are ignored.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote

import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * 行動パターン取得Receiver
 */
class ActivityStateReceiver : BroadcastReceiver() {
    /**
     * Only these eight activity types have names; any other type gives null on lookup.
     */
    private val ACTIVITY_MAP = mapOf(
        DetectedActivity.IN_VEHICLE to "IN_VEHICLE",
        DetectedActivity.WALKING to "WALKING",
        DetectedActivity.ON_BICYCLE to "ON_BICYCLE",
        DetectedActivity.ON_FOOT to "ON_FOOT",
        DetectedActivity.RUNNING to "RUNNING",
        DetectedActivity.STILL to "STILL",
        DetectedActivity.TILTING to "TILTING",
        DetectedActivity.UNKNOWN to "UNKNOWN"
    )
    private val TRANSITION_MAP = mapOf(
        ActivityTransition.ACTIVITY_TRANSITION_ENTER to "ENTER",
        ActivityTransition.ACTIVITY_TRANSITION_EXIT to "EXIT"
    )

    override fun onReceive(context: Context, intent: Intent) {
        // インテントからイベントを取り出す
        if (ActivityTransitionResult.hasResult(intent)) {
            // 各アクティビティの情報を取得する
            ActivityTransitionResult.extractResult(intent)!!.transitionEvents.forEach {
                // それぞれのアクティビティに対して状態を取得する
                Log.v("test","event="+it)
                // The logging lookups fall back to an empty string, so an unknown activity or
                // transition is logged blank.
                val activity = ACTIVITY_MAP[it.activityType] ?: ""
                Log.v("test",activity)
                val transition = TRANSITION_MAP[it.transitionType]?: ""
                Log.v("test",transition)
                // Unlike the lookup above, an unmapped activity type throws IllegalStateException
                // here, so only mapped names such as STILL reach saveActivityState.
                val stateString = ACTIVITY_MAP[it.activityType] ?: error("ERROR")
                Utils.saveActivityState(stateString,context)
            }
        }
    }
}
