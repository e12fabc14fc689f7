/*
 * Wraps a nullable event flow and routes each value through MappedCollector, which turns null into
 * AlarmEvent.Idle.
 */
package alarm.data

import alarm.AlarmEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow(
    private val flow: Flow<AlarmEvent?>
) : Flow<AlarmEvent> {

    override suspend fun collect(collector: FlowCollector<AlarmEvent>) {
        flow.collect(MappedCollector(collector))
    }
}
