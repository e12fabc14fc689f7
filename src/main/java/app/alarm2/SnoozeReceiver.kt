/*
 * Broadcast receiver that the alarm notification's delete intent targets, with the alarm under the
 * KEY_ALARM extra. Dismissing the ringing notification stops the alarm as the alarm screen's stop
 * button does: the sound stops and the alarm is cancelled at once, then the stop event is saved,
 * the next time is armed and the service state returns to idle.
 */
package app.alarm2

import alarm.AlarmEvent
import alarm.analytics.AlarmAnalyticsStopEventActionType
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.di.AppModule
import co.cyrelor.alarm.domain.model.Alarm
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import locator.ServiceLocator

class SnoozeReceiver : BroadcastReceiver() {

    private val scope = MainScope()

    override fun onReceive(context: Context, intent: Intent) {
        val alarm = intent.getParcelableExtra<Alarm>("KEY_ALARM") ?: return
        val appModule = ServiceLocator.from(context.applicationContext as Application).get(AppModule::class)
        appModule.createStopAlarmUseCase().execute(alarm)
        scope.launch {
            appModule.createSaveAnalyticsEventsUseCase().execute(
                appModule.createAnalyticsEventFactory().createStoppedEvent(AlarmAnalyticsStopEventActionType.PRESS_BUTTON)
            )
            appModule.createAlarmListUseCase().updateAlarm(alarm)
            appModule.createAlarmStateUseCase().execute(AlarmEvent.Idle)
        }
    }
}
