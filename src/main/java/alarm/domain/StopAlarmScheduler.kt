/*
 * Disarms an alarm by enqueueing a one-time StopAlarmWorker job with the alarm as input. It
 * mirrors the start scheduler, so cancelling is itself queued work rather than a direct removal.
 */
package alarm.domain

import alarm.control.AlarmCancelAction
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OutOfQuotaPolicy
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.alarm.worker.StopAlarmWorker
import app.work.OneTimeWork
import app.work.WorkScheduler
import app.workdata.putObject

class StopAlarmScheduler(
    private val workManagerQueue: WorkScheduler
) : AlarmCancelAction {

    override fun cancel(alarm: Alarm) {
        workManagerQueue.enqueue(
            OneTimeWork(
                workClass = StopAlarmWorker::class.java,
                data = buildStopAlarmWorkerData(alarm),
                constraints = Constraints.NONE,
                expedited = WorkScheduler.Expedited(
                    policy = OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
                ),
                null
            )
        )
    }

    private fun buildStopAlarmWorkerData(alarm: Alarm): Data {
        return Data.Builder()
            .putObject(KEY_ALARM, alarm)
            .build()
    }

    companion object {
        /**
         * This is the same key string the start scheduler uses for its alarm input.
         */
        private const val KEY_ALARM = "KEY_ALARM"
    }
}
