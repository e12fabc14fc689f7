/*
 * Plays the device's alarm sound in a loop on the one shared MediaPlayer, with alarm audio
 * attributes and audio focus, and stops it. Every instance drives the same MediaPlayer and the
 * same focus request, so one instance can stop what another started.
 */
package alarm.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.provider.Settings
import app.result.AlarmSoundResult

class AlarmSoundPlayer(
    private val context: Context,
    private val mediaPlayer: MediaPlayer,
    private val audioManager: AudioManager?,
) {
    fun play(): AlarmSoundResult<Unit> = try {
        val soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            ?: Settings.System.DEFAULT_ALARM_ALERT_URI
        with(mediaPlayer) {
            reset()
            setAudioAttributes(audioAttributes)
            setDataSource(context, soundUri)
            isLooping = true
            prepare()
        }
        audioManager?.requestAudioFocus(focusRequest)
        mediaPlayer.start()
        AlarmSoundResult.Success(Unit)
    } catch (e: Exception) {
        AlarmSoundResult.Failure(e)
    }

    fun stop() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.reset()
        audioManager?.abandonAudioFocusRequest(focusRequest)
    }

    private companion object {
        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val focusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .build()
    }
}
