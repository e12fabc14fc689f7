/*
 * Persistence contract for a single alarm: save it, or fetch it back as null when none exists.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm

interface AlarmRepository {

    suspend fun saveAlarm(value: Alarm)

    suspend fun fetchAlarm(): Alarm?
}
