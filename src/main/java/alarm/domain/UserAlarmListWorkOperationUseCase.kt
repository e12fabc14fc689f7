/*
 * Manages the user's alarm list. Every add or update first passes the alarm through
 * UserAlarmStateTimestampUseCase to refresh its next-fire timestamp. It then stores that copy in
 * UserAlarmRepository and schedules or cancels it with AlarmScheduler. Reads go straight to
 * the repository without recalculating anything.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.alarm.domain.model.AlarmId
import permission.AlarmPermission

class UserAlarmListWorkOperationUseCase(
    private val userAlarmStateTimestampUseCase: UserAlarmStateTimestampUseCase,
    private val repository: UserAlarmRepository,
    private val alarmPermission: AlarmPermission,
    private val alarmScheduleManager: AlarmScheduler,
) {
    suspend fun addAlarm(alarm: Alarm): Alarm {
        val alarmWithTimestamp = userAlarmStateTimestampUseCase.calculateAlarmTimestamp(alarm)
        repository.saveAlarm(alarmWithTimestamp)
        syncSchedule(alarmWithTimestamp)
        // Returns the timestamped copy that was passed to the repository, not the value
        // saveAlarm returns.
        return alarmWithTimestamp
    }

    suspend fun getAlarm(alarmId: AlarmId): Alarm? {
        return repository.getAlarmOrNull(alarmId)
    }

    suspend fun getAlarms(): List<Alarm> {
        return repository.getAllAlarms()
    }

    suspend fun getNextAlarm(): Alarm? {
        val alarms = getAlarms()
        if (alarms.isEmpty()) {
            return null
        }

        // Picks the first active alarm in the order the repository lists them, and returns null
        // when none is active.
        alarms.forEach { alarm ->
            if (alarm.isActive) {
                return alarm
            }
        }
        return null
    }

    suspend fun hasNextAlarm(): Boolean {
        return getNextAlarm() != null
    }

    /**
     * Recomputes every alarm's timestamp, writes it back and re-syncs its schedule, one alarm at a
     * time.
     */
    suspend fun reschedule() {
        getAlarms().forEach { alarm ->
            updateAlarm(alarm)
        }
    }

    suspend fun setAlarmState(alarmId: AlarmId, isActive: Boolean): Alarm? {
        // An unknown id returns null without touching the repository or the scheduler.
        val updatedAlarm = getAlarm(alarmId) ?: return null
        val newAlarm = updatedAlarm.copy(isActive = isActive)
        return updateAlarm(newAlarm)
    }

    suspend fun updateAlarm(alarm: Alarm): Alarm {
        val alarmWithTimestamp = userAlarmStateTimestampUseCase.calculateAlarmTimestamp(alarm)
        repository.updateAlarm(alarmWithTimestamp)
        syncSchedule(alarmWithTimestamp)
        return alarmWithTimestamp
    }

    private fun applySchedule(alarm: Alarm) {
        val canSchedule = alarmPermission.isGranted()
        // An inactive alarm, or any alarm while the permission is not granted, is cancelled rather
        // than left scheduled.
        if (canSchedule && alarm.isActive) {
            alarmScheduleManager.schedule(alarm)
        } else {
            alarmScheduleManager.cancel(alarm)
        }
    }

    private fun syncSchedule(alarm: Alarm) {
        applySchedule(alarm)
    }
}
