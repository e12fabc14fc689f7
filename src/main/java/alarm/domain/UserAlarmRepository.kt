/*
 * Storage contract for alarms keyed by AlarmId, where insert and update return an alarm.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.alarm.domain.model.AlarmId

interface UserAlarmRepository {
    suspend fun removeAlarm(id: AlarmId)
    suspend fun saveAlarm(alarm: Alarm): Alarm
    suspend fun getAlarmOrNull(id: AlarmId): Alarm?
    suspend fun getAllAlarms(): List<Alarm>
    suspend fun updateAlarm(alarm: Alarm): Alarm
}
