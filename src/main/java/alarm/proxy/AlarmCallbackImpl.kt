/*
 * Starts and stops the ringing AlarmService, the path below Android 12 (S).
 */
package alarm.proxy

import android.content.Context
import app.alarm.AlarmCallback
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.alarm.service.AlarmService

class AlarmCallbackImpl(private val context: Context) : AlarmCallback {

    override fun onCancel() {
        AlarmService.stop(context)
    }

    override fun onAlarmSelected(alarm: Alarm) {
        AlarmService.start(context, alarm)
    }
}
