/*
 * Cancels by calling the callback's onCancel, which takes no alarm argument.
 */
package alarm.control

import app.alarm.AlarmCallback
import co.cyrelor.alarm.domain.model.Alarm

class AlarmCanceller(private val alarmServiceController: AlarmCallback) : AlarmCancelAction {

    override fun cancel(alarm: Alarm) {
        alarmServiceController.onCancel()
    }
}
