/*
 * Declares the alarm screen's contract: a stream of message text and stopping a given alarm.
 */
package alarm.presentation

import androidx.lifecycle.ViewModel
import co.cyrelor.alarm.domain.model.Alarm
import kotlinx.coroutines.flow.Flow

abstract class AlarmViewModel : ViewModel() {
    abstract val messageFlow: Flow<String>
    
    abstract fun stopAlarm(alarm: Alarm)
}
