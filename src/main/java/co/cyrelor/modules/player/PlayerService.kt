/*
 * Bound service that carries the player notification. PlaybackController binds to it and uses
 * PlayerBinder to move the service into or out of the foreground, or to stop it. The binder is an
 * inner class, so it writes the service's own fields.
 */
package co.cyrelor.modules.player

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.ServiceCompat

class PlayerService: Service() {
    private var foregroundId: Int? = null
    private var notification: Notification? = null

    override fun onBind(intent: Intent?): IBinder {
        return PlayerBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    inner class PlayerBinder : Binder() {

        /**
         * When ongoing is true the service becomes foreground with this notification. When it is
         * false it leaves the foreground with DETACH, which keeps the notification on screen but
         * no longer tied to the service.
         */
        fun updateNotification(notificationId: Int, notification: Notification, ongoing: Boolean) {
            foregroundId = notificationId
            this@PlayerService.notification = notification

            if (!ongoing) {
                ServiceCompat.stopForeground(this@PlayerService, ServiceCompat.STOP_FOREGROUND_DETACH)
            } else {
                startForeground(notificationId, notification)
            }
        }

        /**
         * Detaches before stopSelf so the notification is not removed together with the service.
         */
        fun stopPlaybackService() {
            ServiceCompat.stopForeground(this@PlayerService, ServiceCompat.STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

}
