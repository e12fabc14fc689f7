/*
 * Declares a source of alarm events that can be streamed as a flow, saved by suspending, and read
 * back as one nullable item.
 */
package app.item

import alarm.AlarmEvent
import kotlinx.coroutines.flow.Flow

interface ItemSource {
    fun items(): Flow<AlarmEvent>
    suspend fun save(item: AlarmEvent)
    fun getItem(): AlarmEvent?
}
