/*
 * Implements HeapItemStore by forwarding every flow, read and write to the wrapped store
 * unchanged. Null values therefore pass through here, and MappedFlow and getItem's fallback turn
 * them into Idle.
 */
package alarm.data

import alarm.AlarmEvent
import app.store.HeapItemStore
import kotlinx.coroutines.flow.Flow

class DelegatingItemStore(
    private val heapItemStore: HeapItemStore<AlarmEvent>
) : HeapItemStore<AlarmEvent> {

    override fun getItemFlow(): Flow<AlarmEvent?> {
        return heapItemStore.getItemFlow()
    }

    override fun getItem(): AlarmEvent? {
        return heapItemStore.getItem()
    }

    override suspend fun setItem(item: AlarmEvent) {
        return heapItemStore.setItem(item)
    }
}
