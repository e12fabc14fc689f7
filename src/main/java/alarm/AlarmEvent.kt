/*
 * A closed set of alarm events: two stateless singletons, and Working, which carries an Alarm.
 */
package alarm

import co.cyrelor.alarm.domain.model.Alarm

sealed class AlarmEvent {
    object Idle : AlarmEvent()
    object Stopped : AlarmEvent()
    data class Working(val alarm: Alarm) : AlarmEvent()
}
