/*
 * Builds alarm-started and alarm-stopped analytics events and stamps each with the current device
 * time, formatted as a string.
 */
package alarm.analytics

import app.date.DateFormatter
import clock.DeviceClock

class AlarmEventFactory(private val dateFormatter: DateFormatter, private val deviceClock: DeviceClock) {
    /**
     * Reads the device clock on every call, so events made one after another may carry different
     * stamps.
     */
    private fun formatCurrentTime(): String {
        val now = deviceClock.currentDate()
        return dateFormatter.format(now)
    }

    fun createStartedEvent(wakeupTime: String): AlarmAnalyticsEvent {
        val nowFormatted = formatCurrentTime()
        val params = AlarmAnalyticsEventParams.AlarmStartedAnalyticsEventParams(wakeupTime, nowFormatted)
        return AlarmAnalyticsEvent(AlarmAnalyticsEventType.ALARM_STARTED_EVENT, params)
    }

    /**
     * Stores the stop action as given, and always uses ALARM_STOPPED_EVENT as the type.
     */
    fun createStoppedEvent(eventActionType: AlarmAnalyticsStopEventActionType): AlarmAnalyticsEvent {
        val nowFormatted = formatCurrentTime()
        val params = AlarmAnalyticsEventParams.AlarmStoppedAnalyticsEventParams(eventActionType, nowFormatted)
        return AlarmAnalyticsEvent(AlarmAnalyticsEventType.ALARM_STOPPED_EVENT, params)
    }
}
