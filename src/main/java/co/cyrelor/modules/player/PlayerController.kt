/*
 * Keeps the current player settings and the active playlist, and pushes the settings onto a player
 * instance. applyToPlayer stores the given params, passes the volume, a loop code and a mode code
 * to the player, then sets the sleep timer's default. The set* methods only replace the stored
 * copy and return it. A later applyToPlayer call is therefore needed before volume, repeat or
 * background mode changes reach the player. setSleepTimer is the exception: it updates the timer
 * at once.
 */
package co.cyrelor.modules.player

import app.playback.SleepTimer
import app.playback.Track
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

class PlayerController(val sleepTimer: SleepTimer) {
    /**
     * Set while an alarm has taken over the player; player calls then leave playback alone.
     */
    @set:JvmName("updateAlarmActive")
    var isAlarmActive: Boolean = false
    val isActive get() = isAlarmActive
    var wasPlaying: Boolean = false
    var finished: Boolean = false
    var mediaItems: List<MediaItem> = listOf()
    var tracks: Map<String, Track> = mapOf()
    /**
     * The private setter means only applyToPlayer and the set* methods change this, each by
     * replacing it with a new copy.
     */
    var playerParams: PlayerParams = PlayerParams()
        private set
    var playlist = Playlist.empty

    fun setAlarmActive(active: Boolean) { isAlarmActive = active }

    fun hasPlaylist() = playlist.tracks.isNotEmpty()

    fun currentPlaylist() = playlist

    fun applyToPlayer(player: ExoPlayer, playerParams: PlayerParams) {
        this.playerParams = playerParams

        player.volume = playerParams.maxVolume
        // The loop code follows the playlist's mode. UI and scene playlists always get ONE whatever
        // repeatMode says, while track and story playlists map RepeatNone, RepeatOne and RepeatAll
        // to OFF, ONE and ALL.
        val playerLoopMode = when (playlist.backgroundMode) {
            PlayerMode.UiMode, PlayerMode.SceneMode -> Player.REPEAT_MODE_ONE
            PlayerMode.TrackMode, PlayerMode.AudioStoryMode -> {
                when (playerParams.repeatMode) {
                    is RepeatMode.RepeatNone -> Player.REPEAT_MODE_OFF
                    is RepeatMode.RepeatOne -> Player.REPEAT_MODE_ONE
                    is RepeatMode.RepeatAll -> Player.REPEAT_MODE_ALL
                }
            }
        }
        player.repeatMode = playerLoopMode
        // This code follows the params' own backgroundMode, not the playlist's: 0 for UI and
        // scene, 2 for track and story.
        when (playerParams.backgroundMode) {
            PlayerMode.UiMode, PlayerMode.SceneMode -> {
                player.setWakeMode(C.WAKE_MODE_NONE)
            }
            PlayerMode.TrackMode, PlayerMode.AudioStoryMode -> {
                player.setWakeMode(C.WAKE_MODE_NETWORK)
            }
        }
        // Converting to Long before multiplying keeps large values from overflowing Int; the
        // default 1800 seconds becomes 1,800,000 ms.
        sleepTimer.setDefaultDurationMillis(playerParams.sleepTimer.toLong() * 1000)
    }

    fun setBackgroundMode(backgroundMode: PlayerMode): PlayerParams {
        playerParams = playerParams.copy(
            backgroundMode = backgroundMode,
        )
        return playerParams
    }

    fun setMaxVolume(maxVolume: Float): PlayerParams {
        playerParams = playerParams.copy(
            maxVolume = maxVolume,
        )
        return playerParams
    }

    fun setRepeatMode(repeatMode: RepeatMode): PlayerParams {
        playerParams = playerParams.copy(
            repeatMode = repeatMode,
        )
        return playerParams
    }

    fun setSleepTimer(seconds: Int): PlayerParams {
        // The 1000L literal widens the product to Long; the timer is updated before the stored
        // params are.
        sleepTimer.setDefaultDurationMillis(seconds * 1000L)
        playerParams = playerParams.copy(
            sleepTimer = seconds,
        )
        return playerParams
    }
}
