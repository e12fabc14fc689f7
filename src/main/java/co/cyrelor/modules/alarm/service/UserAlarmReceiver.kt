/*
 * Handles an alarm broadcast. It drops the alarm when notifications are disabled or the intent has
 * no KEY_ALARM extra. If TimeChangedReceiver has flagged a clock change, it clears the flag and
 * may skip the alarm. Otherwise it saves the alarm through the last-alarm repository and then rings it
 * with the AlarmRinger.
 */
package co.cyrelor.modules.alarm.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.core.app.NotificationManagerCompat
import app.di.AppModule
import co.cyrelor.MainApplication
import co.cyrelor.alarm.domain.model.Alarm
import melribex.ChangeKind
import melribex.ItemController
import kotlinx.coroutines.runBlocking
import locator.ServiceLocator
import java.util.concurrent.TimeUnit

class UserAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // With notifications turned off, nothing is saved or shown and the broadcast is ignored.
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return;
        }

        val alarm: Alarm = intent.getParcelableExtra("KEY_ALARM") ?: return

        val alarmTimeMillis = TimeUnit.SECONDS.toMillis(alarm.notificationData.timestampInSeconds.toLong())
        val applicationContext = context.applicationContext as MainApplication
        val serviceLocator = ServiceLocator.get(applicationContext)
        val itemController = serviceLocator
            .get(ItemController::class)

        val currentItem = itemController.currentItem()
        // Only the first alarm after a clock change sees CHANGED, because the flag is reset to
        // NONE before the lateness check; runBlocking finishes the reset on the receiver thread
        // first.
        if (currentItem == ChangeKind.CHANGED) {
            runBlocking { itemController.update(ChangeKind.NONE) }

            // After a clock change, drop alarms that are a minute or more late
            val now = System.currentTimeMillis()
            val delta = now - alarmTimeMillis
            val isMinuteLate = delta >= DateUtils.MINUTE_IN_MILLIS
            if (isMinuteLate) {
                return
            }
        }

        val appModule = serviceLocator
            .get(AppModule::class)
        val alarmRinger = appModule.createAlarmRinger()
        val lastAlarmRepository = appModule.createLastAlarmRepository()

        // runBlocking holds onReceive until the save completes, so the alarm is stored before its
        // notification appears.
        runBlocking {
            lastAlarmRepository.saveAlarm(alarm)
        }

        alarmRinger.ring(alarm)
    }
}
