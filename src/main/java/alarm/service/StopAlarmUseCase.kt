/*
 * Stops a ringing alarm: silences its sound at once, then cancels it the way it was started.
 */
package alarm.service

import alarm.control.AlarmCancelAction
import alarm.sound.AlarmSoundPlayer
import co.cyrelor.alarm.domain.model.Alarm

class StopAlarmUseCase(
    private val alarmSoundPlayer: AlarmSoundPlayer,
    private val alarmCancelAction: AlarmCancelAction,
) {
    fun execute(alarm: Alarm) {
        alarmSoundPlayer.stop()
        alarmCancelAction.cancel(alarm)
    }
}
