/*
 * Reports the current alarm status by combining the alarm service state with the next scheduled
 * alarm.
 */
package alarm.domain

import alarm.AlarmEvent
import alarm.AlarmStatus
import alarm.AlarmStatusType
import alarm.service.UserAlarmServiceStateUseCase
import co.cyrelor.alarm.domain.model.Alarm

class AlarmStatusUseCase(
    private val userAlarmServiceStateUseCase: UserAlarmServiceStateUseCase,
    private val userAlarmListWorkOperationUseCase: UserAlarmListWorkOperationUseCase
) {

    /**
     * The alarm fields stay null when there is no next alarm, so such a status carries only its
     * state.
     */
    private fun buildStatus(alarm: Alarm?, status: AlarmStatusType) =
        AlarmStatus(
            status = status,
            alarmId = alarm?.id,
            alarmDate = alarm?.notificationData?.timestampInSeconds,
            extraData = alarm?.wakeup
        )

    suspend fun getAlarmStatus(): AlarmStatus {
        val alarmState = userAlarmServiceStateUseCase.getState()
        val alarm = userAlarmListWorkOperationUseCase.getNextAlarm()

        // A working service always gives ACTIVE, even when no next alarm is found. Otherwise a
        // next alarm gives PENDING and none gives OFF.
        return if (alarmState is AlarmEvent.Working) {
            buildStatus(
                alarm = alarm,
                status = AlarmStatusType.ACTIVE
            )
        } else buildStatus(
            alarm = alarm,
            status = if (alarm != null) AlarmStatusType.PENDING else AlarmStatusType.OFF
        )
    }
}
