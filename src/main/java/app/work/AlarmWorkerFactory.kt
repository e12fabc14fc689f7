/*
 * Builds WorkManager workers by class name so the start and stop alarm workers receive their
 * dependencies through their constructors. WorkManager passes the stored class name to
 * createWorker. A match yields a new worker that holds the shared notifier plus either the run
 * controller (start) or the player (stop).
 */
package app.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.alarm.AlarmNotifier
import alarm.presentation.RunAlarmController
import co.cyrelor.modules.alarm.worker.StartAlarmWorker
import co.cyrelor.modules.alarm.worker.StopAlarmWorker
import co.cyrelor.modules.player.CyrelorPlayer

class AlarmWorkerFactory(
    private val alarmNotifier: AlarmNotifier,
    private val cyrelorPlayer: CyrelorPlayer,
    private val runAlarmController: RunAlarmController,
) : WorkerFactory() {

    /**
     * Returning null for any other name lets WorkManager fall back to its default reflective
     * creation of the worker.
     */
    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
        when (workerClassName) {
            StartAlarmWorker::class.java.name -> StartAlarmWorker(
                appContext,
                workerParameters,
                alarmNotifier,
                runAlarmController
            )
            StopAlarmWorker::class.java.name -> StopAlarmWorker(
                appContext,
                workerParameters,
                alarmNotifier,
                cyrelorPlayer
            )
            else -> null
        }
}
