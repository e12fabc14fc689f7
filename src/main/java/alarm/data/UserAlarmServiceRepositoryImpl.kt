/*
 * Exposes the event held by a DelegatingItemStore as an ItemSource. It substitutes AlarmEvent.Idle
 * wherever the store holds null, both in the flow and in getItem.
 */
package alarm.data

import alarm.AlarmEvent
import app.item.ItemSource
import kotlinx.coroutines.flow.Flow

class UserAlarmServiceRepositoryImpl(
    private val store: DelegatingItemStore,
) : ItemSource {

    override fun items(): Flow<AlarmEvent> {
        return MappedFlow(store.getItemFlow())
    }

    override suspend fun save(item: AlarmEvent) {
        store.setItem(item)
    }

    override fun getItem(): AlarmEvent {
        return store.getItem() ?: AlarmEvent.Idle
    }
}
