/*
 * Stores an alarm analytics event until JavaScript collects the batch.
 */
package analytics

import alarm.analytics.AlarmAnalyticsEvent
import app.tracks.TrackRepository

class AlarmSaveAnalyticsEventsUseCase(private val trackRepository: TrackRepository) {

    suspend fun execute(event: AlarmAnalyticsEvent) {
        trackRepository.saveTrack(event)
    }
}
