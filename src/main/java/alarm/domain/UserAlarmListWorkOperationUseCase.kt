/*
 * Manages the user's alarm list. Every add or update first passes the alarm through
 * UserAlarmStateTimestampUseCase to refresh its next-fire timestamp. It then stores that copy in
 * UserAlarmRepository and schedules or cancels it with AlarmScheduleManager. Reads go straight to
 * the repository without recalculating anything.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm
import permission.AlarmPermission

class UserAlarmListWorkOperationUseCase(
    private val userAlarmStateTimestampUseCase: UserAlarmStateTimestampUseCase,
    private val repository: UserAlarmRepository,
    private val alarmPermission: AlarmPermission,
    private val alarmScheduleManager: AlarmScheduleManager,
) {
    suspend fun addAlarm(alarm: Alarm): Alarm {
        val alarmWithTimestamp = userAlarmStateTimestampUseCase.calculateAlarmTimestamp(alarm)
        repository.insertAlarm(alarmWithTimestamp)
        syncSchedule(alarmWithTimestamp)
        // Returns the timestamped copy that was passed to the repository, not the value
        // insertAlarm returns.
        return alarmWithTimestamp
    }

    suspend fun getAlarm(id: Int): Alarm? {
        return repository.getAlarm(id)
    }

    suspend fun getAlarms(): List<Alarm> {
        return repository.getAlarms()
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

    suspend fun setAlarmState(id: Int, state: Boolean): Alarm? {
        // An unknown id returns null without touching the repository or the scheduler.
        val updatedAlarm = getAlarm(id) ?: return null
        val newAlarm = updatedAlarm.copy(isActive = state)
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
