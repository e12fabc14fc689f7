/*
 * Contract for scheduling an alarm.
 */
package alarm.control

import co.cyrelor.alarm.domain.model.Alarm

interface AlarmScheduleAction {
    fun schedule(alarm: Alarm)
}
