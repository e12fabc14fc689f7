/*
 * Drives a TrackPlayer from React Native calls and wraps it with a media session, a service-backed
 * notification and a sleep countdown. Public methods post their work onto the React UI queue
 * thread, which is where the player, playlist, countdown fields and lifecycle flag are read and
 * changed. initialize must run first, because it creates the lateinit player and wires up the
 * notification handlers and the track listener. playPlaylist then sets the mode, and the mode
 * decides whether the player is attached to the notification and session or instead follows the
 * host lifecycle. Play-like calls start the countdown, pause-like calls cancel it, and when it
 * runs out everything is stopped.
 */
package co.cyrelor.modules.ivan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import co.cyrelor.R
import co.cyrelor.billing.sendEvent
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.google.android.exoplayer2.n0
import com.google.android.exoplayer2.ui.c_2
import com.google.android.exoplayer2.v
import com.google.android.exoplayer2.w0

class PlayerManager(private val reactContext: ReactApplicationContext) {
    private lateinit var player: TrackPlayer
    private var serviceBinder: PlayerService.PlayerBinder? = null
    // The one binding held to PlayerService, released when the notification is cancelled.
    private var serviceConnection: ServiceConnection? = null
    /**
     * Set when onHostPause or onHostDestroy suspended playback; onHostResume restarts play only
     * while this is set, and it clears the flag first.
     */
    private var suspendedByHost: Boolean = false
    private var sleepTimer: CountDownTimer? = null
    /**
     * Milliseconds left on an interrupted countdown; 0 means none is pending, so startCountdown
     * falls back to the full playerParams.sleepTimer.
     */
    private var sleepTimerRemaining: Long = 0
    /**
     * The current playlist, which stays null until playPlaylist runs; applyMode compares against
     * its backgroundMode and the track listener switches on it.
     */
    private var playlist: Playlist? = null
    private val mediaSession: MediaSessionCompat by lazy {
        MediaSessionCompat(reactContext.applicationContext,
                           "Cyrelor Player")
    }
    private val mediaSessionConnector: com.google.android.exoplayer2.c1.a.a by lazy {
        com.google.android.exoplayer2.c1.a.a(mediaSession)
    }
    private val mediaController: MediaControllerCompat by lazy {
        MediaControllerCompat(reactContext, mediaSession.c())
    }
    /**
     * Built on first use with channel id "Cyrelor Player", the same id initialize creates the
     * channel under on Android O and later, and with notification id 100.
     */
    private val playerNotificationManager: c_2 by lazy {
        c_2(reactContext,
                "Cyrelor Player",
                100,
                NotificationDescriptionAdapter(reactContext, mediaController),
                object : c_2.f_2 {
                    // Hands the id, the notification and the ongoing flag to bindPlayerService,
                    // which shows them through the bound service.
                    override fun a(notificationId: Int, notification: Notification, ongoing: Boolean) {
                        bindPlayerService(notificationId, notification, ongoing)
                    }

                    // Stops playback through the service binder, and does nothing while no service
                    // is bound, then releases the binding.
                    override fun d(notificationId: Int, dismissedByUser: Boolean) {
                        serviceBinder?.stopPlayback()
                        serviceConnection?.let(reactContext::unbindService)
                        serviceConnection = null
                    }
                })
    }
    private var playerParams = PlayerParams()

    fun getPlayerParams(): PlayerParams {
        return playerParams
    }

    /**
     * Passing null detaches the player from both the session connector and the notification
     * manager; the same flag goes to both O and P.
     */
    private fun attachPlayer(exoPlayer: w0?, dismissedByUser: Boolean = false) {
        mediaSessionConnector.O(exoPlayer)
        playerNotificationManager.L(exoPlayer)
        playerNotificationManager.O(dismissedByUser)
        playerNotificationManager.P(dismissedByUser)
    }

    /**
     * Does nothing when the new mode equals the current playlist's mode, and with no playlist any
     * mode is applied. Background modes drop the lifecycle listener so playback outlives the React
     * host, while UI and scene modes stop the service, detach the player and follow host pause,
     * resume and destroy.
     */
    private fun applyMode(newBackgroundMode: Mode) {

        if (newBackgroundMode != playlist?.backgroundMode) {
            when (newBackgroundMode) {
                Mode.AudioStoryMode, Mode.TrackMode -> {
                    removeLifecycleListener()
                    player.setBackgroundPlayback(true)
                }
                Mode.UiMode, Mode.SceneMode -> {
                    serviceBinder?.stopPlayback()
                    attachPlayer(null)
                    player.setBackgroundPlayback(false)
                    reactContext.addLifecycleEventListener(lifecycleListener)
                }
            }
        }
    }

    /**
     * Registered only in UI and scene modes, and each callback does its work on the UI queue
     * thread.
     */
    private val lifecycleListener = object : LifecycleEventListener {
        override fun onHostDestroy() {
            reactContext.runOnUiQueueThread {
                player.stop()
                suspendedByHost = true
                serviceBinder?.stopPlayback()
            }
        }

        override fun onHostPause() {
            reactContext.runOnUiQueueThread {
                player.pause()
                suspendedByHost = true
            }
        }

        override fun onHostResume() {
            // Only a suspension made by onHostPause or onHostDestroy is undone, so a pause the
            // user asked for stays in place after the host resumes.
            if (suspendedByHost) {
                reactContext.runOnUiQueueThread {
                    suspendedByHost = false
                    player.play()
                }
            }
        }
    }

    private fun removeLifecycleListener() {
        reactContext.removeLifecycleEventListener(lifecycleListener)
    }

    /**
     * Binds a new ServiceConnection on every call, and BIND_AUTO_CREATE creates the service if it
     * is not already running; the previous binding is then released.
     */
    private fun bindPlayerService(
            notificationId: Int,
            notification: Notification,
            startInForegroundState: Boolean
    ) {
        val playerService = Intent(reactContext, PlayerService::class.java)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // as? leaves serviceBinder null if the binder has another type, and the safe call
                // below then skips showing the notification.
                serviceBinder = service as? PlayerService.PlayerBinder
                serviceBinder?.showNotification(notificationId,
                        notification,
                        startInForegroundState)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                serviceBinder = null
            }
        }
        reactContext.bindService(playerService, connection, Context.BIND_AUTO_CREATE)
        serviceConnection?.let(reactContext::unbindService)
        serviceConnection = connection
    }

    /**
     * Must complete before any other method runs, since they all use the lateinit player; the
     * callback runs on the UI queue thread once all wiring is done.
     */
    fun initialize(callback: () -> Unit) {
        reactContext.runOnUiQueueThread {
            player = TrackPlayer(reactContext, playerParams)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel("Cyrelor Player",
                        reactContext.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW)
                channel.description = reactContext.getString(R.string.app_name)
                channel.setShowBadge(false)
                val manager =
                        reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(channel)
            }

            mediaSessionConnector.P(NotificationDescriptionAdapter2(mediaSession))
            // False on a first initialize, because playlist stays null until playPlaylist, and
            // playPlaylist needs the player built here.
            val backgroundPlayback = playlist?.backgroundMode == Mode.TrackMode
            playerNotificationManager.K(mediaSession.c())
            playerNotificationManager.O(backgroundPlayback)
            playerNotificationManager.P(backgroundPlayback)
            playerNotificationManager.N(true)
            playerNotificationManager.Q(false)
            playerNotificationManager.H(0)
            playerNotificationManager.M(R.drawable.ic_logo)
            // Each handler pairs a TrackPlayer call with the sleep countdown: stopping or pausing
            // cancels it, while seeking or playing restarts it from any remaining time.
            playerNotificationManager.I(object : v {
                override fun b(player: n0, value: Boolean): Boolean {
                    cancelCountdown()
                    this@PlayerManager.player.stop()
                    return true
                }

                override fun c(player: n0, windowIndex: Int, positionMs: Long): Boolean {
                    startCountdown()
                    this@PlayerManager.player.seekTo(positionMs)
                    return true
                }

                override fun d(player: n0, enabled: Boolean): Boolean {
                    return false
                }

                override fun e(player: n0, playWhenReady: Boolean): Boolean {
                    if (playWhenReady) {
                        startCountdown()
                        this@PlayerManager.player.play()
                    } else {
                        cancelCountdown()
                        this@PlayerManager.player.pause()
                    }
                    return true
                }

                override fun a(player: n0, mode: Int): Boolean {
                    return false
                }

            })
            // Switches on the current playlist's mode: UI and scene modes detach, TrackMode
            // attaches with the flag true and AudioStoryMode with false. With no playlist nothing
            // matches and nothing changes.
            player.setTrackListener { track: w0? ->
                when (playlist?.backgroundMode) {
                    Mode.UiMode, Mode.SceneMode -> {
                        attachPlayer(null)
                    }
                    Mode.TrackMode -> {
                        attachPlayer(track, true)
                    }
                    Mode.AudioStoryMode -> {
                        attachPlayer(track)
                    }
                }
            }
            callback()
        }
    }

    fun play() {
        reactContext.runOnUiQueueThread {
            startCountdown()
            player.play()
        }
    }

    fun pause() {
        reactContext.runOnUiQueueThread {
            cancelCountdown()
            player.pause()
        }
    }

    fun skipToNext() {
        reactContext.runOnUiQueueThread {
            startCountdown()
            player.skipNext()
        }
    }

    fun resume() {
        reactContext.runOnUiQueueThread {
            startCountdown()
            player.play()
        }
    }

    fun seekTo(sec: Int) {
        reactContext.runOnUiQueueThread {
            // Converts seconds to milliseconds, so 90 becomes 90000.
            player.seekTo(sec * 1000L)
        }
    }

    fun setMode(mode: Mode) {
        reactContext.runOnUiQueueThread {
            applyMode(mode)
        }
    }

    fun setPlayWhenReady(value: Boolean) {
        // resume and pause post to the UI queue thread and pair playback with the sleep countdown.
        if (value) resume() else pause()
    }

    fun setVolume(value: Float) {
        player.setVolume(value)
    }

    /**
     * Needs initialize to have run, because it uses player; listeners receive the new values
     * through IM_PROPS_CHANGED.
     */
    fun setPlayerParams(value: PlayerParams) {
        playerParams = value
        player.setParams(value)
        sendEvent(reactContext, "IM_PROPS_CHANGED", value.toMap())
    }

    fun playPlaylist(playlist: Playlist, startPos: Int, startTime: Int) {
        // An empty playlist is ignored entirely, so the mode and the current playlist stay
        // unchanged.
        if (playlist.tracks.isEmpty()) return
        reactContext.runOnUiQueueThread {
            // applyMode runs before this.playlist is replaced, so it compares the new mode with
            // the previous playlist's mode.
            applyMode(playlist.backgroundMode)
            this.playlist = playlist
            // startTime is in seconds, so 12 becomes 12000 ms.
            player.setPlaylist(playlist, startPos, startTime * 1000L)
            when (playlist.backgroundMode) {
                Mode.AudioStoryMode, Mode.TrackMode -> {
                    mediaSession.e(true)
                    startCountdown()
                }

                else -> {
                    mediaSession.e(false)
                    cancelCountdown()
                    // Clearing the remaining time makes the next background playlist start a full
                    // countdown.
                    resetSleepRemaining()
                }
            }
        }
    }

    fun setRepeatMode(value: LoopMode) {
        setPlayerParams(playerParams.copy(repeatMode = value))
    }

    fun setSleepTimer(sec: Int) {
        setPlayerParams(playerParams.copy(sleepTimer = sec))
        // Clearing the remaining time first means any countdown started below runs the full new
        // length, so 600 gives 600000 ms.
        resetSleepRemaining()
        if (sec != 0) {
            playlist?.apply {
                if (backgroundMode != Mode.TrackMode && backgroundMode != Mode.AudioStoryMode) {
                    cancelCountdown()
                } else if (!player.isPlaying2()) {
                    cancelCountdown()
                    // While not playing, the countdown is held and the full length is reported so
                    // the UI can show it.
                    sendEvent(reactContext, "IM_SLEEP_TIMER_PROGRESS", mapOf("sleepTimerProgress" to sec))
                } else {
                    startCountdown()
                }
            } ?: cancelCountdown()
        } else {
            cancelCountdown()
        }
    }

    /**
     * Keeps both sleepTimer and sleepTimerRemaining, so a later startCountdown continues where
     * this one stopped.
     */
    private fun cancelCountdown() {
        sleepTimer?.cancel()
    }

    private fun startCountdown() {
        cancelCountdown()
        // Continue from the remaining time of an interrupted countdown, else start a full one
        val millis =
                if (sleepTimerRemaining == 0L) playerParams.sleepTimer * 1000L else sleepTimerRemaining
        // A zero sleepTimer with nothing remaining starts no countdown.
        if (millis > 0) {
            sleepTimer = object : CountDownTimer(millis, 1000) {
                override fun onFinish() {
                    // Ends the session: clears the remaining time, stops the player and the
                    // service, and detaches the player.
                    reactContext.runOnUiQueueThread {
                        resetSleepRemaining()
                        cancelCountdown()
                        player.stop()
                        mediaSession.e(false)
                        serviceBinder?.stopPlayback()
                        attachPlayer(null)
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Remaining time and progress are recorded only while the React host is
                    // resumed or during the last second; with 5400 ms left, for example, the event
                    // reports 5.
                    if (reactContext.lifecycleState == LifecycleState.RESUMED || millisUntilFinished <= 1000) {
                        sleepTimerRemaining = millisUntilFinished
                        val progress = (millisUntilFinished / 1000).toInt()
                        sendEvent(reactContext,
                                "IM_SLEEP_TIMER_PROGRESS",
                                mapOf(Pair("sleepTimerProgress", progress)))
                    }
                }
            }.start()
        }
    }

    private fun resetSleepRemaining() {
        sleepTimerRemaining = 0
    }

}
