/*
 * Runs a ringing alarm as a foreground service. start puts the Alarm into the intent, and
 * onStartCommand reads it back, posts the foreground notification and launches playback on a
 * main-thread coroutine scope, or stops the service when no alarm arrives. Collaborators come
 * lazily from the ServiceLocator's PlayerModule and AppModule, so nothing is built until a
 * callback first needs it. Removing the app's task stops the service and logs an
 * APPLICATION_KILLED stop event.
 */
package co.cyrelor.modules.alarm.service

import alarm.analytics.AlarmAnalyticsStopEventActionType
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import co.cyrelor.alarm.domain.model.Alarm
import app.di.AppModule
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import locator.ServiceLocator
import app.player.PlayerModule

class AlarmService : Service() {
    private val scope = MainScope()
    /**
     * LazyThreadSafetyMode.NONE skips locking, which relies on every access happening on the main
     * thread, as lifecycle callbacks and MainScope coroutines do.
     */
    private val playerModule by lazy(LazyThreadSafetyMode.NONE) {
        val serviceLocator = ServiceLocator.from(application)
        serviceLocator.get(PlayerModule::class)
    }

    private val playerController by lazy(LazyThreadSafetyMode.NONE) {
        playerModule.player
    }

    private val appModule by lazy(LazyThreadSafetyMode.NONE) {
        val serviceLocator = ServiceLocator.from(application)
        serviceLocator.get(AppModule::class)
    }

    private val alarmNotifier by lazy(LazyThreadSafetyMode.NONE) {
        appModule.getAlarmNotifier()
    }

    private val alarmEventFactory by lazy(LazyThreadSafetyMode.NONE) {
        appModule.createAnalyticsEventFactory()
    }

    private val saveAnalyticsEventsUseCase by lazy(LazyThreadSafetyMode.NONE) {
        appModule.createSaveAnalyticsEventsUseCase()
    }

    private val runAlarmController by lazy(LazyThreadSafetyMode.NONE) {
        appModule.createRunAlarmController()
    }

    companion object {
        private const val KEY_ALARM = "KEY_ALARM"

        fun start(context: Context, alarm: Alarm) {
            val intent = Intent(context, AlarmService::class.java)
            intent.putExtra(KEY_ALARM, alarm)
            // startForegroundService obliges the service to call startForeground soon after it
            // starts, and startAlarm does that first.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, AlarmService::class.java)
            context.stopService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun startAlarm(alarm: Alarm) {
        // The notification is posted before the coroutine launches, so the foreground requirement
        // is met without waiting on playback.
        showForegroundNotification(alarm)
        scope.launch {
            runAlarmController.runAlarm(alarm)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val ctrl = this.playerController

        ctrl.playerState.isAlarmActive = false

        // Restart the current playlist only when one is stored; the alarm's stopPlayback has already
        // emptied the player itself
        val isPlayerControllerNotEmpty = ctrl.playerState.hasPlaylist()

        if (isPlayerControllerNotEmpty && ctrl.playerState.wasPlaying) {
            playerController.setPlaylist(ctrl.playerState.playlist, 0, 0, true)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val alarm = intent?.getParcelableExtra<Alarm>(KEY_ALARM)
        if (alarm != null) {
            startAlarm(alarm)
        } else {
            stopAlarmService()
        }

        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until another start call arrives.
        return START_NOT_STICKY
    }

    private fun showForegroundNotification(alarm: Alarm) {
        val notification = alarmNotifier.createNotification(alarm)
        // The alarm's NotificationId value doubles as the foreground notification id.
        startForeground(alarm.notificationData.id.value, notification)
    }

    private fun stopAlarmService() {
        // Passing true also removes the foreground notification before the service stops itself.
        stopForeground(true)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopAlarmService()
        // Logging runs in a coroutine because it suspends, and it is launched on the same scope
        // after stopSelf.
        scope.launch {
            handleApplicationKilled()
        }
    }

    private suspend fun handleApplicationKilled() {
        val stopEvent =
            alarmEventFactory.createStoppedEvent(AlarmAnalyticsStopEventActionType.APPLICATION_KILLED)
        saveAnalyticsEventsUseCase.execute(stopEvent)
    }
}
