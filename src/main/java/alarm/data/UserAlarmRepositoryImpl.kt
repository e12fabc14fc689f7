/*
 * Keeps a user's alarms as one JSON list under a single preference key. Each operation reads the
 * whole list through getAllAlarms, changes it in memory, and writes the whole list back. So every
 * save, update or removal rewrites all stored alarms. Encoding and decoding run on the io
 * dispatcher.
 */
package alarm.data

import alarm.domain.UserAlarmRepository
import app.android.util.replaceAt
import app.dispatch.DispatcherProvider
import app.json.JsonHolderRef
import app.store.SharedPreferenceStore
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.alarm.domain.model.AlarmId
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Key for the whole alarm list; every read and write goes through it.
 */
private const val KEY_USER_ALARM_LIST = "user_alarm_list"

class UserAlarmRepositoryImpl(
	private val sharedPreferenceStore: SharedPreferenceStore,
	private val dispatcherProvider: DispatcherProvider,
	private val mapper: JsonHolderRef,
): UserAlarmRepository {

	override suspend fun removeAlarm(id: AlarmId) {
		// filter drops every alarm with this id, not just the first. An unknown id still rewrites
		// the list unchanged.
		val mutableList = getAllAlarms().filter { it.id != id }

		val jsonString = convertUserAlarmsToString(mutableList)

		sharedPreferenceStore.save(KEY_USER_ALARM_LIST, jsonString)
	}

	/**
	 * Appends when no stored alarm shares the id, otherwise replaces the first match. For example,
	 * with [a1, a2], an alarm carrying a2's id gives [a1, alarm], while a new id gives [a1, a2,
	 * alarm]. Returns the argument as passed.
	 */
	override suspend fun saveAlarm(alarm: Alarm): Alarm {
		val mutableList = getAllAlarms()

		val index = mutableList
			.indexOfFirst { it.id == alarm.id }

		// indexOfFirst yields -1 when nothing matches.
		when (index == -1) {
			true -> {

				val newAlarmList = mutableList.plus(alarm)

				val jsonString = convertUserAlarmsToString(newAlarmList)

				sharedPreferenceStore.save(KEY_USER_ALARM_LIST, jsonString)
			}
			else -> updateAlarmListWithNewAlarm(mutableList, index, alarm)
		}

		return alarm
	}

	override suspend fun getAlarmOrNull(id: AlarmId): Alarm? {
		return getAllAlarms().find { it.id == id }
	}

	override suspend fun getAllAlarms(): List<Alarm> {
		// A missing key gives an empty list without parsing.
		val jsonString = sharedPreferenceStore.get(KEY_USER_ALARM_LIST)
			?: return emptyList()

		val alarmList = parseUserAlarmListFromPreference(jsonString)

		return alarmList.orEmpty()
	}

	override suspend fun updateAlarm(alarm: Alarm): Alarm {
		val mutableList = getAllAlarms()

		val index = mutableList.indexOfFirst {
			it.id == alarm.id
		}

		return when (index == -1) {
			// saveAlarm reads the list again, so this path reads the store twice.
			true -> saveAlarm(alarm)
			else -> {
				updateAlarmListWithNewAlarm(alarmList = mutableList, index = index, item = alarm)

				alarm
			}
		}
	}

	private suspend fun updateAlarmListWithNewAlarm(
		alarmList: List<Alarm>,
		index: Int,
		item: Alarm,
	) {
		// Builds a new list with item at index via replaceAt, then persists it.
		val newAlarmList = alarmList.replaceAt(index, item)

		val jsonString = convertUserAlarmsToString(newAlarmList)

		sharedPreferenceStore.save(KEY_USER_ALARM_LIST, jsonString)
	}

	private suspend fun convertUserAlarmsToString(alarmList: List<Alarm>) = withContext(dispatcherProvider.io) {
			val json = mapper.jsonHolder.json

			json
                .encodeToString(alarmList)
    }

	private suspend fun parseUserAlarmListFromPreference(string: String?) = withContext(dispatcherProvider.io) {
		// An empty stored string is treated as an empty JSON array.
		val toJsonString = if(string.isNullOrEmpty()) "[]" else string

		mapper
			.jsonHolder.json
			.decodeFromString<List<Alarm>>(toJsonString)
	}
}
