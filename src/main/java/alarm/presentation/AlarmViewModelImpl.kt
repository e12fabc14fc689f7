/*
 * Backs the alarm screen with two jobs. The message stream is filled once, at construction, with
 * the formatted current date. Stopping an alarm halts it at once, then records analytics, updates
 * the stored alarm and resets the service state, in that order.
 */
package alarm.presentation

import androidx.lifecycle.viewModelScope
import alarm.AlarmEvent
import alarm.analytics.AlarmAnalyticsStopEventActionType
import alarm.analytics.AlarmEventFactory
import alarm.domain.UserAlarmListWorkOperationUseCase
import alarm.service.StopAlarmUseCase
import alarm.service.UserAlarmServiceStateUseCase
import analytics.AlarmSaveAnalyticsEventsUseCase
import app.date.DateFormatter
import app.flow.createMutableFlow
import clock.DeviceClock
import co.cyrelor.alarm.domain.model.Alarm
import kotlinx.coroutines.launch

class AlarmViewModelImpl(
    private val stopAlarmUseCase: StopAlarmUseCase,
    private val alarmSaveAnalyticsEventsUseCase: AlarmSaveAnalyticsEventsUseCase,
    private val userAlarmListWorkOperationUseCase: UserAlarmListWorkOperationUseCase,
    private val userAlarmServiceStateUseCase: UserAlarmServiceStateUseCase,
    private val analyticsEventFactory: AlarmEventFactory,
    deviceClock: DeviceClock,
    dateFormatter: DateFormatter
) : AlarmViewModel() {

    /**
     * The value is set only here, so the shown date does not advance while the view model lives.
     */
    override val messageFlow = createMutableFlow<String>().apply {
        setValue(dateFormatter.format(date = deviceClock.currentDate()))
    }

    override fun stopAlarm(alarm: Alarm) {
        stopAlarmUseCase.execute(alarm)
        // These steps run in viewModelScope, so clearing the view model cancels any that have not
        // finished; the stop itself has already happened synchronously above.
        viewModelScope.launch {
            saveStopEvent()
            userAlarmListWorkOperationUseCase.updateAlarm(alarm)
            userAlarmServiceStateUseCase.execute(AlarmEvent.Idle)
        }
    }

    private suspend fun saveStopEvent() {
        alarmSaveAnalyticsEventsUseCase.execute(
            analyticsEventFactory.createStoppedEvent(AlarmAnalyticsStopEventActionType.PRESS_BUTTON)
        )
    }
}
