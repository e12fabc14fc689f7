/*
 * Arms an alarm with AlarmManager: at its next fire time UserAlarmReceiver gets the alarm under
 * KEY_ALARM. The broadcast is keyed by the notification id, so arming again replaces it. An alarm
 * without a fire time is disarmed. Cancelling disarms it and removes its notification.
 */
package alarm.proxy

import alarm.domain.AlarmScheduler
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.alarm.AlarmNotifier
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.alarm.service.UserAlarmReceiver
import java.util.concurrent.TimeUnit

class AlarmSchedulerImpl(
    private val context: Context,
    private val notifier: AlarmNotifier,
    private val alarmManager: AlarmManager?,
) : AlarmScheduler {

    private fun createAlarmIntent(alarm: Alarm): PendingIntent {
        val intent = Intent(context, UserAlarmReceiver::class.java).apply {
            putExtra("KEY_ALARM", alarm)
        }
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, alarm.notificationData.id.value, intent, flags)
    }

    override fun schedule(alarm: Alarm) {
        val alarmManager = alarmManager ?: return
        val triggerAtMillis = TimeUnit.SECONDS.toMillis(alarm.notificationData.timestampInSeconds.toLong())
        if (triggerAtMillis <= 0) {
            alarmManager.cancel(createAlarmIntent(alarm))
            return
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, createAlarmIntent(alarm))
    }

    override fun cancel(alarm: Alarm) {
        alarmManager?.cancel(createAlarmIntent(alarm))
        notifier.cancel(alarm)
    }
}
