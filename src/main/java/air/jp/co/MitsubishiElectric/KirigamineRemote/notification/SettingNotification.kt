/*
 * Posts grouped, tappable notifications that open MainActivity. The constructor builds one shared
 * PendingIntent and, on Android O and later, registers a high-importance channel under channelId.
 * Each doNotification call then posts a message under the caller's id and, on N and later, a group
 * summary. Every summary uses the fixed id -1, so a later summary replaces an earlier one, even
 * from another instance, instead of stacking.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.notification

import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import air.jp.co.MitsubishiElectric.KirigamineRemote.R
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log

class SettingNotification(context: Context, channelId: String, name: String, group: String, requestCode: Int) {

    private val mContext: Context
    private val channelId: String
    private val group: String
    private val mIcon: Int
    /**
     * Fixed at -1 so each summary posted by doNotification overwrites the previous one.
     */
    private val summaryID: Int
    private val contentIntent: PendingIntent

    init {
        summaryID = -1
        mIcon = R.drawable.ic_stat_name

        Log.v("test", "通知初期化")
        Log.v("test", channelId)

        this.mContext = context
        this.channelId = channelId
        this.group = group

        // The requestCode keeps this PendingIntent apart from others for the same activity.
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras instead
        // of a second one being created.
        this.contentIntent = PendingIntent.getActivity(
                context,
                requestCode,
                MainActivity.createIntent(mContext),
                Utils.addPendingIntentFlagImmutable(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        // Channels exist only from API 26. Creating a channel whose id already exists reuses that
        // channel instead of adding a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel 作成
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun doNotification(title: String, msg: String, notificationId: Int) {
        // The summary has no title, text or intent. setGroupSummary together with the shared group
        // lets the system bundle the messages under it.
        val builderSummary: NotificationCompat.Builder = NotificationCompat.Builder(this.mContext, this.channelId)
                .setSmallIcon(mIcon)
                .setGroup(this.group)
                .setAutoCancel(true)
                .setGroupSummary(true)

        // Below O the builder priority decides how intrusive the notification is. From O on, the
        // importance of the channel decides, so no priority is set.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this.mContext, this.channelId)
        } else {
            NotificationCompat.Builder(this.mContext, this.channelId).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        }

        builder.setSmallIcon(mIcon)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(msg)
                .setGroup(this.group)
                .setAutoCancel(true)
                .setStyle(
                        NotificationCompat.BigTextStyle()
                                .setBigContentTitle(title)
                                .bigText(msg)
                )

        val notificationManager = NotificationManagerCompat.from(mContext)
        notificationManager.notify(notificationId, builder.build())

        // The summary is posted only where grouped notifications are bundled, and after the child
        // so the group already has a member.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(summaryID, builderSummary.build())
        }
    }
}
