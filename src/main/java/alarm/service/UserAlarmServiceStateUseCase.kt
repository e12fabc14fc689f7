/*
 * Reads, observes and records the alarm service state (idle, working with an alarm, stopped).
 */
package alarm.service

import alarm.AlarmEvent
import app.item.ItemSource
import kotlinx.coroutines.flow.Flow

class UserAlarmServiceStateUseCase(private val repository: ItemSource) {

    fun state(): Flow<AlarmEvent> = repository.items()

    fun getState(): AlarmEvent? = repository.getItem()

    suspend fun execute(event: AlarmEvent) {
        repository.save(event)
    }
}
