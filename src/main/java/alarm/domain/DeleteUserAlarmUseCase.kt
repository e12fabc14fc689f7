/*
 * Removes alarms, cancelling each alarm's schedule before deleting it from storage.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm

class DeleteUserAlarmUseCase(
    private val repository: UserAlarmRepository,
    private val alarmScheduleManager: AlarmScheduler
) {

    suspend fun delete(alarm: Alarm) {
        alarmScheduleManager.cancel(alarm)
        repository.removeAlarm(alarm.id)
    }

    suspend fun removeAll() {
        // Each alarm goes through delete, so every schedule is cancelled as well.
        repository.getAllAlarms().forEach { alarm -> delete(alarm) }
    }
}
