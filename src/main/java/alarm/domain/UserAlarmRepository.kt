/*
 * Storage contract for alarms keyed by integer id, where insert and update return an alarm.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm

interface UserAlarmRepository {
    suspend fun deleteAlarm(id: Int)
    suspend fun insertAlarm(alarm: Alarm): Alarm
    suspend fun getAlarm(id: Int): Alarm?
    suspend fun getAlarms(): List<Alarm>
    suspend fun updateAlarm(alarm: Alarm): Alarm
}
