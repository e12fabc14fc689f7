/*
 * Persists a single Alarm in shared preferences as a JSON list under one key. Encoding and
 * decoding run on the IO dispatcher, and reading returns the first element of the decoded list.
 */
package alarm.data

import alarm.domain.AlarmRepository
import app.dispatch.DispatcherProvider
import app.json.JsonHolderRef
import app.store.SharedPreferenceStore
import co.cyrelor.alarm.domain.model.Alarm
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class LastUserAlarmRepositoryImpl(
    private val sharedPreferenceStore: SharedPreferenceStore,
    private val dispatcherProvider: DispatcherProvider,
    private val mapper: JsonHolderRef
) : AlarmRepository {

    /**
     * This returns null when nothing is stored or the stored list is empty.
     */
    override suspend fun fetchAlarm(): Alarm? = getAllAlarms().firstOrNull()

    override suspend fun saveAlarm(alarm: Alarm) {
        // The alarm is wrapped in a one-element list so that reads and writes share the
        // List<Alarm> format. Each call overwrites the previous value.
        val alarmString = convertUserAlarmsToString(listOf(alarm))
        sharedPreferenceStore.save(KEY_LAST_USER_ALARM, alarmString)
    }

    private suspend fun getAllAlarms(): List<Alarm> {
        return sharedPreferenceStore.get(KEY_LAST_USER_ALARM)?.let {
            parseUserAlarmListFromPreference(it)
        } ?: emptyList()
    }

    private suspend fun convertUserAlarmsToString(alarms: List<Alarm>): String = withContext(dispatcherProvider.io) {
        mapper.jsonHolder.json.encodeToString(alarms)
    }

    private suspend fun parseUserAlarmListFromPreference(alarmListJson: String): List<Alarm> = withContext(dispatcherProvider.io) {
        // An empty stored string is read as an empty JSON array, which gives an empty list rather
        // than a parse error.
        mapper.jsonHolder.json.decodeFromString<List<Alarm>>(alarmListJson.ifEmpty { "[]" })
    }

    private companion object {

        const val KEY_LAST_USER_ALARM = "last_user_alarm"
    }
}
