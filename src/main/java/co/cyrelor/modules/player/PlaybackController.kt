/*
 * Owns the media notification and the bound PlayerService for playback. The notification manager
 * built below reports posted and cancelled notifications to notificationListener. A posted one
 * binds PlayerService and hands the notification to it, and a cancelled one stops the service.
 * initialize must run once before use, because it creates the notification channel and configures
 * the manager. setPlayer then attaches a player, and timers and handlers all live on the main
 * looper.
 */
package co.cyrelor.modules.player

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.cyrelor.R
import app.playback.MainThreadDispatcher
import app.playback.TimelineDescriptionAdapter
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager

class PlaybackController(
    private val context: Context,
    private val mediaSessionConnector: MediaSessionConnector,
    private val playerQueueNavigator: MediaSessionConnector.QueueNavigator,
    private val mediaController: MediaControllerCompat,
    descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter
) {

    private val playerThread: MainThreadDispatcher =
        MainThreadDispatcher(context)
    /**
     * All three handlers post to the main looper and are created on first use. selectHandler
     * returns primaryHandler when crossfading is true, otherwise secondaryHandler.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    val secondaryHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    val primaryHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var progressTimer: CountDownTimer? = null
    private var initialized = false
    private var player: Player? = null
    private val notificationCompat: NotificationManagerCompat by lazy { NotificationManagerCompat.from(context) }
    private val notificationListener = object : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(id: Int, notification: Notification, ongoing: Boolean) {
            bindAndShowNotification(id, notification, ongoing)
        }

        override fun onNotificationCancelled(id: Int, dismissedByUser: Boolean) {
            serviceBinder?.stopPlaybackService()
            connection?.let(context::unbindService)
            connection = null
        }
    }
    /**
     * Set when the service connects and cleared on disconnect, so callers reach it with a safe
     * call.
     */
    var serviceBinder: PlayerService.PlayerBinder? = null
    /**
     * The one binding held to PlayerService, released when the notification is cancelled.
     */
    private var connection: ServiceConnection? = null
    var pendingResume: Boolean = false
    /**
     * Uses notification id 100 on CHANNEL_ID, and that channel is created in initialize.
     */
    private val notificationManager: PlayerNotificationManager =
        PlayerNotificationManager.Builder(context, 100, CHANNEL_ID)
            .setNotificationListener(notificationListener).setMediaDescriptionAdapter(descriptionAdapter).build()

    /**
     * Each call binds again with BIND_AUTO_CREATE, which creates the service if it is not running,
     * then releases the previous binding. The notification is forwarded only once the connection
     * arrives.
     */
    private fun bindAndShowNotification(id: Int, notification: Notification, ongoing: Boolean) {
        playerThread.runOnMainThread {
            val serviceIntent = Intent(context, PlayerService::class.java)
            val connection = object : ServiceConnection {
                override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                    // The as? cast yields null for any other binder type, and the update below is
                    // then skipped.
                    serviceBinder = service as? PlayerService.PlayerBinder
                    serviceBinder?.updateNotification(id, notification, ongoing)
                }

                override fun onServiceDisconnected(arg0: ComponentName?) {
                    // A binding released for a newer one no longer speaks for the service.
                    if (this@PlaybackController.connection === this) serviceBinder = null
                }
            }
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
            this.connection?.let(context::unbindService)
            this.connection = connection
        }
    }

    fun releaseTimers() {
        playerThread.runOnMainThread {
            // Passing null removes every pending callback and message on mainHandler, but only on
            // that handler.
            mainHandler.removeCallbacksAndMessages(null)
            progressTimer?.cancel()
        }
    }

    fun selectHandler(crossfading: Boolean): Handler {
        return if (crossfading) {
            primaryHandler
        } else {
            secondaryHandler
        }
    }

    fun startProgressTimer(countDownTimer: CountDownTimer) {
        playerThread.runOnMainThread {
            // The previous timer is cancelled first, so at most one progress timer counts down.
            // start() returns the timer itself, which is kept for later cancellation.
            progressTimer?.cancel()
            progressTimer = countDownTimer.start()
        }
    }

    fun setSessionActive(activate: Boolean) {
        mediaSessionConnector.mediaSession.isActive = activate
    }

    /**
     * The same player goes to the connector and the notification manager. hideDuration also
     * reaches setHideDuration, but only when the navigator is a TimelineDescriptionAdapter.
     */
    fun setPlayer(player: Player?, hideDuration: Boolean = false) {
        playerThread.runOnMainThread {
            this.player = player
            mediaSessionConnector.setPlayer(player)
            notificationManager.setPlayer(player)
            notificationManager.setUseChronometer(hideDuration)
            (playerQueueNavigator as? TimelineDescriptionAdapter)?.setHideDuration(hideDuration)
        }
    }

    fun isEmpty(): Boolean = (player?.mediaItemCount ?: 0) == 0

    fun isPlaying(): Boolean = player?.isPlaying == true

    fun initialize(onLoaded: (PlaybackController) -> Unit) {
        // The guard makes this run once. Later calls skip their callback too.
        if (!initialized) {
            initialized = true

            // The channel must exist under CHANNEL_ID before notifications are posted to it. Low
            // importance and no badge keep it quiet.
            notificationCompat.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(context.getString(R.string.channel_cyrelor_player_name))
                    .setDescription(context.getString(R.string.channel_cyrelor_player_description))
                    .setShowBadge(false)
                    .build()
            )

            mediaSessionConnector.setQueueNavigator(playerQueueNavigator)
            notificationManager.setMediaSessionToken(mediaController.sessionToken)
            notificationManager.setUseNextAction(true)
            notificationManager.setUsePreviousAction(true)
            notificationManager.setUseNextActionInCompactView(true)
            notificationManager.setUsePreviousActionInCompactView(true)
            notificationManager.setUseStopAction(false)

            notificationManager.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            notificationManager.setSmallIcon(R.drawable.ic_logo)

            // Runs with this controller as argument, after all setup above is finished.
            onLoaded(this)
        }
    }

    companion object {
        const val CHANNEL_ID = "channel_cyrelor_player"
    }
}
