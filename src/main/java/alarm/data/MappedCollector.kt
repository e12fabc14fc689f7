/*
 * Forwards each emitted value to the wrapped collector, emitting AlarmEvent.Idle in place of null.
 */
package alarm.data

import alarm.AlarmEvent
import kotlinx.coroutines.flow.FlowCollector

class MappedCollector(
    private val collector: FlowCollector<AlarmEvent>
) : FlowCollector<AlarmEvent?> {

    override suspend fun emit(value: AlarmEvent?) {
        collector.emit(value.takeIf { it != null } ?: AlarmEvent.Idle)
    }
}
