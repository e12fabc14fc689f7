/*
 * Builds, posts and cancels the ongoing notification for an Alarm. Constructing an instance
 * registers the high-importance channel that createNotification's builder refers to by id.
 * createNotification attaches a tap intent to MainActivity and a dismiss intent to SnoozeReceiver,
 * and both carry the alarm. Every post, cancel and PendingIntent is keyed by the alarm's
 * notificationId, so each alarm maps to one notification slot.
 */
package app.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.alarm2.SnoozeReceiver
import co.cyrelor.MainActivity
import co.cyrelor.R
import co.cyrelor.alarm.domain.model.Alarm

class AlarmNotifier(
    private val context: Context
) {
    
    private val notificationManager = NotificationManagerCompat.from(context)
    
    init {
        // Runs on every construction, so notifications built later always find their channel by
        // id.
        createChannel()
    }
    
    private fun createChannel() {
        
        val alarmNotificationChannelId = context.getString(R.string.alarm_notification_channel_id)
        // The channel id resource also serves as the user-visible channel name.
        val channelName = context.getString(R.string.alarm_notification_channel_id)
        
        // These attributes go with a null sound URI, so the channel plays no sound of its own
        // while it still vibrates with the shared pattern and flashes lights.
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        
        val channel = NotificationChannel(alarmNotificationChannelId, channelName,
                                          NotificationManager.IMPORTANCE_HIGH)
            .apply {
                enableLights(true)
                enableVibration(true)
                vibrationPattern = VibrationPatterns.vibrationPattern
                setSound(null, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Lets the alarm show in full on the lock screen and come through Do Not Disturb.
                setBypassDnd(true)
            }
        
        notificationManager.createNotificationChannel(channel)
    }
    
    /**
     * Opens MainActivity with the Alarm as the KEY_ALARM extra; FLAG_UPDATE_CURRENT refreshes that
     * extra when the same alarm is posted again.
     */
    private fun createContentIntent(context: Context, alarm: Alarm): PendingIntent {
        
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("KEY_ALARM", alarm)
        }
        
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        
        // Using notificationId as the request code keeps the PendingIntents of different alarms
        // apart instead of letting one overwrite another.
        return PendingIntent.getActivity(context, alarm.notificationData.id.value, intent, flags)
    }
    
    /**
     * Built like the content intent but sent as a broadcast to SnoozeReceiver, and used as the
     * delete intent that fires when the notification is dismissed.
     */
    private fun createSnoozeIntent(context: Context, alarm: Alarm): PendingIntent {
        
        val intent = Intent(context, SnoozeReceiver::class.java).apply {
            putExtra("KEY_ALARM", alarm)
        }
        
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        
        return PendingIntent.getBroadcast(context.applicationContext, alarm.notificationData.id.value,
                                          intent, flags)
    }
    
    /**
     * Removes whatever notify posted for this alarm, matched by notificationId.
     */
    fun cancel(alarm: Alarm) {
        notificationManager.cancel(alarm.notificationData.id.value)
    }
    
    fun createNotification(alarm: Alarm): Notification {
        
        // Fallback for both the title and the body when the alarm's own title or text is null or
        // empty.
        val alarmNotificationTitle = context.getString(R.string.alarm_notification_channel_id)
        
        val alarmNotificationChannelId = context.resources.getString(R.string.alarm_notification_channel_id)
        
        // The notification is ongoing and never auto-cancelled, so tapping it opens MainActivity
        // without removing it, and cancel takes it away.
        return NotificationCompat.Builder(context, alarmNotificationChannelId)
            .setSmallIcon(R.mipmap.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_alternative))
            .setContentTitle(alarm.notificationData.title.let { if (it.isNullOrEmpty()) alarmNotificationTitle else it })
            .setSubText(null)
            .setContentText(alarm.notificationData.message.let { if (it.isNullOrEmpty()) alarmNotificationTitle else it })
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(false)
            .setVibrate(VibrationPatterns.vibrationPattern)
            .setSound(null)
            .setContentIntent(createContentIntent(context, alarm))
            .setDeleteIntent(createSnoozeIntent(context, alarm))
            .build()
    }
    
    /**
     * Posting again for the same alarm replaces its existing notification, because the id is
     * always the alarm's notificationId.
     */
    fun notify(alarm: Alarm, notification: Notification) {
        notificationManager.notify(alarm.notificationData.id.value, notification)
    }
    
}
