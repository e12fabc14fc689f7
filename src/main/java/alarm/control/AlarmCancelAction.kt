/*
 * Contract for cancelling an alarm.
 */
package alarm.control

import co.cyrelor.alarm.domain.model.Alarm

interface AlarmCancelAction {
    fun cancel(alarm: Alarm)
}
