/*
 * Contract for arming and disarming one alarm's system schedule.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm

interface AlarmScheduler {

    fun schedule(alarm: Alarm)

    fun cancel(alarm: Alarm)
}
