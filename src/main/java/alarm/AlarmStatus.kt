/*
 * An immutable alarm status record; the alarm identifier, date and extra payload may each be null.
 */
package alarm

import co.cyrelor.alarm.domain.model.AlarmId

data class AlarmStatus(
    val status: AlarmStatusType,
    val alarmId: AlarmId?,
    val alarmDate: Int?,
    val extraData: String?
)
