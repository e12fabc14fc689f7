/*
 * Declares suspending storage for analytics events: save one, load all, or clear.
 */
package app.tracks

import alarm.analytics.AlarmAnalyticsEvent

interface TrackRepository {
    suspend fun saveTrack(event: AlarmAnalyticsEvent): Unit
    suspend fun loadTracks(): List<AlarmAnalyticsEvent>
    suspend fun clearTracks(): Unit
}
