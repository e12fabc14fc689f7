/*
 * Stores pending alarm analytics events as one JSON-encoded list under a single shared-preference
 * key. saveTrack reads the whole list through loadTracks, appends the event, re-encodes it and overwrites
 * the key. clearTracks deletes the key. Encoding and decoding run on the IO dispatcher.
 */
package app.alarm.analytics

import alarm.analytics.AlarmAnalyticsEvent
import app.dispatch.DispatcherProvider
import app.json.JsonHolderRef
import app.store.SharedPreferenceStore
import app.tracks.TrackRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class AlarmAnalyticsEventRepositoryImpl(
  private val sharedPreferenceStore: SharedPreferenceStore,
  private val mapper: JsonHolderRef,
  private val dispatcherProvider: DispatcherProvider,
) : TrackRepository {

  private suspend fun convertAnalyticsEventListToString(
    events: List<AlarmAnalyticsEvent>,
  ) = withContext(dispatcherProvider.io) {
    with(mapper.jsonHolder) {
      return@withContext json.encodeToString<List<AlarmAnalyticsEvent>>(events)
    }
  }

  private suspend fun parseAnalyticsEventListFromPreference(
    preference: String,
  ) = withContext(dispatcherProvider.io) {
    with(mapper.jsonHolder) {
      return@withContext json.decodeFromString<List<AlarmAnalyticsEvent>>(preference)
    }
  }
  override suspend fun saveTrack(event: AlarmAnalyticsEvent) {
    val currentEvents = loadTracks()
    // With two stored events, list holds three, the new one last, and the whole list is rewritten
    // on each push.
    val list = currentEvents + event

    val result = convertAnalyticsEventListToString(list)
    sharedPreferenceStore.save("ALARM_ANALYTICS_EVENTS", result)
  }

  override suspend fun loadTracks(): List<AlarmAnalyticsEvent> {
    // A missing key means nothing was pushed or the list was cleared, so an empty list is returned
    // without decoding.
    val preference = sharedPreferenceStore.get("ALARM_ANALYTICS_EVENTS")
      ?: return emptyList()

    return parseAnalyticsEventListFromPreference(preference)
  }

  override suspend fun clearTracks() {
    sharedPreferenceStore.remove("ALARM_ANALYTICS_EVENTS")
  }
}
