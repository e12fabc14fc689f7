/*
 * Plays the alarm sound through the player.
 */
package alarm.domain

import alarm.sound.AlarmSoundPlayer
import app.result.AlarmSoundResult

class PlayAlarmSoundUseCase(private val alarmSound: AlarmSoundPlayer) {
    fun execute(): AlarmSoundResult<Unit> = alarmSound.play()
}
