/*
 * Checks the player's decision rules. These cover how mode and loop strings become ExoPlayer
 * repeat modes and when a new play request reuses the active ExoPlayer. They also cover how the
 * sleep timer carries its remaining time, where a track's file is resolved from, and how bad
 * arguments and an active alarm are handled. Most steps run through the harness and are followed
 * by pass(). The sleep-timer and URI tests skip init() and use the player state and the resolver
 * directly.
 */
package co.cyrelor.modules.player

import app.playback.Track
import app.utils.resolveTrackUri
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest : PlayerHarness() {

    @Test
    fun modeAndLoopStringsMapToExoPlayerRepeatModes() {
        assertEquals(PlayerMode.AudioStoryMode, PlayerMode.parse("IMODULE_MODE_AUDIOSTORY"))
        assertEquals(RepeatMode.RepeatAll, RepeatMode.parse("IMODULE_LOOP_ALL"))
        init(loop = "IMODULE_LOOP_ALL")
        play("a", at = 500)
        // Track mode with loop all gives ExoPlayer REPEAT_MODE_ALL.
        assertEquals(Player.REPEAT_MODE_ALL, player.activePlayer.repeatMode)
        module.setLoop("IMODULE_LOOP_ONE", promise())
        // The loop-one setting, made without a pass, still reaches the next play: audio-story mode
        // repeats the single track.
        play("a", "b", mode = "IMODULE_MODE_AUDIOSTORY", at = 500)
        assertEquals(Player.REPEAT_MODE_ONE, player.activePlayer.repeatMode)
        // Pausing first makes the scene-mode request play in this player rather than crossfading
        // to a new one, as the next test shows.
        module.pause(promise()); pass(500)
        play("a", mode = "IMODULE_MODE_SCENE", at = 500) // UI and scene never repeat, whatever the loop
        assertEquals(Player.REPEAT_MODE_OFF, player.activePlayer.repeatMode)
    }

    @Test
    fun onlyAModeChangeToAnotherTrackWhilePlayingReloadsIntoANewPlayer() {
        init()
        play("a", "b")
        val first = player.activePlayer
        play("b", "a", at = 5000) // same mode, another track: fade out, then the same player plays it
        assertSame(first, player.activePlayer)
        // The stored playlist now starts with b.
        assertEquals("b", player.playerState.playlist.tracks[0].id)
        assertTrue(first.isPlaying)
        play("b", mode = "IMODULE_MODE_AUDIOSTORY", at = 5000) // another mode, same track: no reload
        assertSame(first, player.activePlayer)
        module.pause(promise()); pass(500)
        play("a", mode = "IMODULE_MODE_UI", at = 1500) // another mode and track, but paused: played directly
        assertSame(first, player.activePlayer)
        // Being paused, the request is played directly in the first player, which is playing
        // again.
        assertTrue(first.isPlaying)
    }

    @Test
    fun sleepTimerResumesFromTheRemainingTimeUntilStopped() {
        // No init here: the timer lives in the player state and is driven directly.
        val timer = player.playerState.sleepTimer
        var finished = 0
        // The default is 10 s; after 3 s, cancelling keeps the 7 s left, and the next start
        // resumes from 7.
        timer.setDefaultDurationMillis(10_000)
        timer.start { finished++ }
        pass(3000)
        // cancelTimer halts the countdown without resetting it, so the 5 s that pass while it is
        // cancelled do not count.
        timer.cancelTimer()
        pass(5000)
        timer.start { finished++ }
        pass(100)
        assertEquals(7.0, last("IM_SLEEP_TIMER_PROGRESS")["sleepTimerProgress"])
        pass(7000)
        // The remaining 7 s ran out once, so the callback ran once.
        assertEquals(1, finished)
        timer.start { finished++ } // finished: the default again
        pass(100)
        assertEquals(10.0, last("IM_SLEEP_TIMER_PROGRESS")["sleepTimerProgress"])
        // stop clears the timer: 11 s later, longer than the 10 s default, the callback still has
        // not run again.
        timer.stop()
        pass(11_000)
        assertEquals(1, finished)
    }

    @Test
    fun tracksResolveFromAssetsThenExternalCacheThenTheRemoteBase() {
        // Track's fifth argument is the file name, and resolveTrackUri tries the app's assets
        // first.
        fun uri(file: String) = Track("t", "n", "a", "t", file).resolveTrackUri(app)
        assertEquals("asset:///tone.wav", uri("tone.wav"))
        // A file that is not among the assets but sits in the external cache resolves to its path
        // there.
        File(app.externalCacheDir, "cached.wav").writeBytes(ByteArray(4))
        assertEquals("${app.externalCacheDir}/cached.wav", uri("cached.wav"))
        // Any other name falls back to the remote base with the file name appended.
        assertEquals("https://media.example/versions/2.38.0/music/remote.wav", uri("remote.wav"))
    }

    @Test
    fun badArgumentsRejectAndAnAlarmKeepsPlaybackUntouched() {
        // An empty init map rejects and becomes results[0].
        module.init(com.facebook.react.bridge.WritableNativeMap(), promise())
        // init with the loop string "loop" rejects as results[1] with "Invalid loop value".
        init(loop = "loop")
        module.setLoop("IMODULE_LOOP_SOME", promise())
        // results[2] and results[3]: an unknown loop name, then "track", which is not a mode
        // string.
        module.playTracks(com.facebook.react.bridge.WritableNativeArray().apply { pushString("a") }, 0, 0, "track", null, promise())
        pass(100)
        assertEquals("Invalid loop value", results[1].toString().removePrefix("reject "))
        assertEquals(listOf(true, true, true, true), results.map { it.toString().startsWith("reject") })
        assertEquals("reject Invalid mode value", results[3])

        // A valid init follows; the alarm flag then holds playback.
        init()
        player.playerState.isAlarmActive = true
        play("a", "b", at = 1000) // stored and announced, but nothing plays
        assertEquals(2, player.playerState.playlist.tracks.size)
        // The request ends in a props change, with no playback start after it.
        assertEquals("IM_PROPS_CHANGED", names().last())
        assertFalse(player.activePlayer.isPlaying)
        // Both the ExoPlayer and the player helper report that nothing plays.
        assertFalse(player.playerHelper.isPlaying())
    }
}
