/*
 * Background work that rebuilds an Alarm from the marshalled Parcel bytes under KEY_ALARM in its
 * input data, asks RunAlarmController to play it, and on success posts the alarm notification
 * through AlarmNotifier. A missing payload fails the work. A sound failure is only logged, and the
 * work still returns success, so WorkManager does not retry it.
 */
package co.cyrelor.modules.alarm.worker

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import alarm.presentation.RunAlarmController
import app.alarm.AlarmNotifier
import app.result.AlarmSoundResult
import co.cyrelor.alarm.domain.model.Alarm

class StartAlarmWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    private val alarmNotifier: AlarmNotifier,
    private val runAlarmController: RunAlarmController
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val parcel = Parcel.obtain()
        val alarm = try {
            val bytes = inputData.getByteArray("KEY_ALARM")
            if (bytes != null) {
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                // CREATOR is a static field, hence get(null); the cast to Alarm? lets a null
                // result fall through to the failure branch.
                val creator = Alarm::class.java.getField("CREATOR").get(null) as Parcelable.Creator<*>
                creator.createFromParcel(parcel) as Alarm?
            } else null
        } finally {
            // Recycling in finally returns the pooled Parcel even when unmarshalling or creation
            // throws.
            parcel.recycle()
        }

        if (alarm == null) {
            return Result.failure()
        }

        when (val result = runAlarmController.runAlarm(alarm)) {
            is AlarmSoundResult.Success -> {
                showAlarmNotification(alarm)
            }
            is AlarmSoundResult.Failure -> {
                Log.e("StartAlarmWorker", "Failed to play sound", result.throwable)
            }
        }

        return Result.success()
    }

    private fun showAlarmNotification(alarm: Alarm) {
        val notification = alarmNotifier.createNotification(alarm)
        alarmNotifier.notify(alarm, notification)
    }
}
