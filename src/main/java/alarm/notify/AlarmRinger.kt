/*
 * Starts a due alarm ringing through the schedule action AppModule picks for the Android version.
 */
package alarm.notify

import alarm.control.AlarmScheduleAction
import co.cyrelor.alarm.domain.model.Alarm

class AlarmRinger(private val alarmScheduleAction: AlarmScheduleAction) {

    fun ring(alarm: Alarm) {
        alarmScheduleAction.schedule(alarm)
    }
}
