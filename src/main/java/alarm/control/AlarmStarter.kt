/*
 * Schedules an alarm by passing it to the callback's onAlarmSelected.
 */
package alarm.control

import app.alarm.AlarmCallback
import co.cyrelor.alarm.domain.model.Alarm

class AlarmStarter(private val alarmServiceController: AlarmCallback) : AlarmScheduleAction {

    override fun schedule(alarm: Alarm) {
        alarmServiceController.onAlarmSelected(alarm)
    }
}
