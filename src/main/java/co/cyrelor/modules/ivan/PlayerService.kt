/*
 * Keeps playback alive as a sticky started service that clients bind to. The binder lets them
 * promote it to the foreground with a notification while playing, drop it back from the
 * foreground, or stop it.
 */
package co.cyrelor.modules.ivan

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.core.app.ServiceCompat

class PlayerService : Service() {

    private var notificationId: Int? = null
    private var notification: Notification? = null

    override fun onBind(intent: Intent): IBinder {
        return PlayerBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    inner class PlayerBinder : Binder() {
        fun stopPlayback() {
            ServiceCompat.stopForeground(this@PlayerService, ServiceCompat.STOP_FOREGROUND_DETACH)
            this@PlayerService.stopSelf()
        }

        fun showNotification(id: Int, notification: Notification, playing: Boolean) {
            this@PlayerService.notificationId = id
            this@PlayerService.notification = notification

            // STOP_FOREGROUND_DETACH ends foreground status but leaves the notification on screen,
            // so a paused player's notification stays visible.
            if (!playing) {
                ServiceCompat.stopForeground(this@PlayerService, ServiceCompat.STOP_FOREGROUND_DETACH)
            } else {
                this@PlayerService.startForeground(id, notification)
            }
        }
    }
}
