/*
 * Exercises the player module end to end through the harness. Each test calls init(), then play(),
 * then the module's transport, settings or lifecycle calls, and checks the promise results, the
 * events JavaScript receives and the underlying ExoPlayer. Every step is followed by pass(), so
 * fades, loading and timers run in virtual time before the checks. The last test binds a real
 * PlayerService instance into the app, so the notification and foreground behaviour of track mode
 * can be observed.
 */
package co.cyrelor.modules.player

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest : PlayerHarness() {

    @Test
    fun initAndPlayTracksDropUnknownIdsAndReportLoadPlayAndProgress() {
        init()
        // Id x is not in the catalogue, yet index 1 still lands on b, so the unknown id is dropped
        // before the index is applied.
        play("a", "x", "b", index = 1)
        // Two trues: one for init and one for playTracks.
        assertEquals(listOf<Any?>(true, true), results)
        assertEquals(
            mapOf("status" to "", "mode" to "IMODULE_MODE_TRACK", "loop" to "IMODULE_LOOP_NONE", "maxVolume" to 0.800000011920929, "sleepTimer" to 600.0),
            last("IM_PROPS_CHANGED")
        )
        assertTrue(names().containsAll(listOf("IM_TRACK_LOAD_START", "IM_TRACK_LOAD_COMPLETE", "IM_PLAYER_TRACK_PROGRESS")))
        // Numbers come back from the bridge as Double, so index 1 reads 1.0; duration 12.0 is
        // tone.wav's length.
        assertEquals(mapOf("trackId" to "b", "index" to 1.0, "progress" to 0.0, "duration" to 12.0), last("IM_PLAYER_TRACK_PLAY"))
        val exo = player.activePlayer
        pass(1500) // the first fade-in lasts 3 s
        // Only two media items are queued, so x never reached the ExoPlayer playlist.
        assertEquals(2, exo.mediaItemCount)
        assertEquals("asset:///tone.wav", exo.getMediaItemAt(1).localConfiguration!!.uri.toString())
        assertTrue(exo.isPlaying)
        // After 3.5 s in all, the 3 s fade-in has ended at the full music volume of 0.8.
        assertEquals(0.8f, exo.volume, 0.001f)
    }

    @Test
    fun pauseResumeSeekPrevNextAndStopFadeAndReport() {
        init()
        play("a", "b")
        // Pause fades out before pausing, and 500 ms is enough for that to finish.
        module.pause(promise()); pass(500)
        assertFalse(player.activePlayer.isPlaying)
        assertEquals(0.8f, player.activePlayer.volume, 0.001f) // max volume restored after the fade-out
        assertEquals("IM_PLAYER_TRACK_PAUSE", names().last())
        module.resume(promise()); pass(1000)
        assertTrue(player.activePlayer.isPlaying)
        // Progress and sleep-timer events keep arriving during playback, so they are skipped to
        // find the last state change.
        assertEquals("IM_PLAYER_TRACK_PLAY", names().last { it != "IM_PLAYER_TRACK_PROGRESS" && it != "IM_SLEEP_TIMER_PROGRESS" })
        // setCurrentTime takes seconds: 8 shows up as progress 8.0.
        module.setCurrentTime(8, promise()); pass(100)
        assertEquals(8.0, last("IM_PLAYER_TRACK_PROGRESS")["progress"])
        module.playPrev(promise()); pass(100) // past five seconds: back to the start of the same track
        assertEquals(0, player.activePlayer.currentMediaItemIndex)
        assertTrue(player.activePlayer.currentPosition < 1000)
        module.playNext(promise()); pass(3000) // 2.5 s fade out, next track, fade in
        assertEquals(1, player.activePlayer.currentMediaItemIndex)
        // A playNext reports the change with changeReason manualSwitch.
        assertEquals(mapOf("trackId" to "b", "index" to 1.0, "progress" to 0.0, "duration" to 12.0, "changeReason" to "manualSwitch"),
            last("IM_PLAYER_TRACK_CHANGED"))
        module.playPrev(promise()); pass(3000) // within five seconds: the previous track
        assertEquals(0, player.activePlayer.currentMediaItemIndex)
        module.stop(promise()); pass(500)
        assertEquals("a", last("IM_PLAYER_TRACK_STOP")["trackId"])
        assertEquals(0, player.activePlayer.mediaItemCount)
        // Eight trues, for init, play, pause, resume, setCurrentTime, playPrev, playNext and
        // playPrev; stop resolves with null.
        assertEquals(listOf<Any?>(true, true, true, true, true, true, true, true, null), results)
    }

    @Test
    fun settingsPropsSleepTimerConstantsAndEscape() {
        init()
        play("a", at = 3500)
        // There is no pass between these four calls, so their order alone decides what getProps
        // reports, and getProps settles last.
        module.setMaxVolume(0.5f, promise())
        module.setLoop("IMODULE_LOOP_ALL", promise())
        module.setMode("IMODULE_MODE_TRACK", promise())
        module.getProps(promise()); pass(100)
        // The new maximum reaches the playing ExoPlayer because the fade-in already ended within
        // the 3.5 s before.
        assertEquals(0.5f, player.activePlayer.volume, 0.001f)
        // maxVolume is exactly 0.5 here because 0.5 is exact as a Float, unlike the 0.8 seen
        // earlier.
        assertEquals(mapOf("status" to "", "mode" to "IMODULE_MODE_TRACK", "loop" to "IMODULE_LOOP_ALL", "maxVolume" to 0.5, "sleepTimer" to 600.0),
            (results.last() as com.facebook.react.bridge.ReadableMap).toHashMap())
        // The alarm flag is set straight on the player state, not through the module.
        player.playerState.isAlarmActive = true
        module.setMode("IMODULE_MODE_UI", promise()); pass(10)
        assertEquals(false, results.last()) // an alarm holds the player: the mode stays
        assertEquals(PlayerMode.TrackMode, player.playerState.playerParams.backgroundMode)
        player.playerState.isAlarmActive = false

        // setSleepTimer(2) counts down from 2 s: within 2.5 s it reports 2 and then 1, and it
        // pauses playback on reaching zero.
        module.setSleepTimer(2, promise()); pass(2500)
        assertEquals(listOf(2.0, 1.0), events.filter { it.first == "IM_SLEEP_TIMER_PROGRESS" }.map { it.second["sleepTimerProgress"] }.takeLast(2))
        assertFalse(player.activePlayer.isPlaying) // paused when it reached zero

        // IMODULE_LOOP_ONE maps to its own name.
        assertEquals("IMODULE_LOOP_ONE", module.constants["IMODULE_LOOP_ONE"])
        assertEquals(7, module.constants.size)
        module.resume(promise()); pass(500)
        // enterEscape takes no promise; afterwards the background mode is scene and the track is
        // reported stopped.
        module.enterEscape(); pass(500)
        assertEquals(PlayerMode.SceneMode, player.playerState.playerParams.backgroundMode)
        // Progress and pause events are left out so the check sees the last start, change or stop
        // event.
        assertEquals("IM_PLAYER_TRACK_STOP", names().last { it.startsWith("IM_PLAYER_TRACK_") && it != "IM_PLAYER_TRACK_PROGRESS" && it != "IM_PLAYER_TRACK_PAUSE" })
    }

    @Test
    fun trackModeRunsTheServiceInTheForegroundAndUiModeFollowsTheHost() {
        // The service is built by Robolectric and registered as the bind target, so the app's
        // bindService calls reach this instance.
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(null))
        init()
        play("a")
        // Track mode puts the service in the foreground with a notification on
        // PlaybackController's channel.
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(PlaybackController.CHANNEL_ID, notification.channelId)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertEquals(1, shadowOf(app).boundServiceConnections.size) // each update of the notification binds anew and releases the last binding

        val trackPlayer = player.activePlayer
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // The focus request made by the track-mode player is kept for comparison after the switch.
        val trackFocus = audio.lastAudioFocusRequest
        play("b", mode = "IMODULE_MODE_UI", at = 4000) // another mode on another track: crossfade to a new player
        // Leaving track mode makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNotSame(trackPlayer, player.activePlayer)
        assertTrue(player.activePlayer.isPlaying)
        assertNotSame(trackFocus, audio.lastAudioFocusRequest) // the new player handles audio focus
        // In UI mode playback follows the host: pausing the host pauses the player, and resuming
        // it plays again.
        reactContext.onHostPause(); pass(500)
        assertFalse(player.activePlayer.isPlaying)
        reactContext.onHostResume(null); pass(500)
        assertTrue(player.activePlayer.isPlaying)
    }
}
