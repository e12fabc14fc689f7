/*
 * Keeps the latest value in a state flow that starts at null. Collectors get nothing until the
 * first setValue, then the current value and later ones; equal values are not re-emitted.
 */
package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

class MutableFlowImpl<T : Any> : MutableFlow<T> {
    private val state = MutableStateFlow<T?>(null)

    override suspend fun collect(collector: FlowCollector<T>) {
        state.filterNotNull().collect(collector)
    }

    override fun setValue(value: T) {
        state.value = value
    }
}
