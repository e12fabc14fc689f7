/*
 * Supplies the alarm sound by passing the fetch through to the player.
 */
package alarm.domain

import alarm.sound.AlarmSoundPlayer
import app.result.AlarmSoundResult

class AlarmSoundProvider(private val alarmSound: AlarmSoundPlayer) {
    fun getSound(): AlarmSoundResult<Unit> = alarmSound.fetch()
}
