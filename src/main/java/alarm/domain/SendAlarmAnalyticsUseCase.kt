/*
 * Flushes stored alarm analytics tracks by loading them, sending them as one batch, then clearing
 * the store.
 */
package alarm.domain

import app.alarm.analytics.AlarmAnalyticsBridge
import app.tracks.TrackRepository

class SendAlarmAnalyticsUseCase(
    private val instrumentation: AlarmAnalyticsBridge,
    private val alarmAnalyticsEventRepository: TrackRepository
) {

    suspend fun sendEvents() {
        val events = alarmAnalyticsEventRepository.loadTracks()
        if (events.isEmpty()) return

        instrumentation.sendBatchEvents(events = events)

        // Clearing runs only after sending returns, so if sending throws, the tracks stay stored.
        alarmAnalyticsEventRepository.clearTracks()
    }
}
