/*
 * Arms an alarm by enqueueing a one-time StartAlarmWorker job that carries the alarm as work data.
 * schedule builds the input Data under KEY_ALARM and hands it to the work scheduler with no
 * constraints and a request for expedited execution.
 */
package alarm.domain

import alarm.control.AlarmScheduleAction
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OutOfQuotaPolicy
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.alarm.worker.StartAlarmWorker
import app.work.OneTimeWork
import app.work.WorkScheduler
import app.workdata.putObject

class StartAlarmScheduler(
    private val workManagerQueue: WorkScheduler
) : AlarmScheduleAction {

    override fun schedule(alarm: Alarm) {
        workManagerQueue.enqueue(
            OneTimeWork(
                workClass = StartAlarmWorker::class.java,
                data = buildStartAlarmWorkerData(alarm),
                constraints = Constraints.NONE,
                expedited = WorkScheduler.Expedited(
                    policy = OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
                ),
                null
            )
        )
    }

    private fun buildStartAlarmWorkerData(alarm: Alarm): Data {
        return Data.Builder()
            .putObject(KEY_ALARM, alarm)
            .build()
    }

    companion object {
        private const val KEY_ALARM = "KEY_ALARM"
    }
}
