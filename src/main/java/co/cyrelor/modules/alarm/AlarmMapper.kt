/*
 * Translates alarms between the domain Alarm model and React Native bridge maps in both
 * directions, with the notification carried as a nested notificationData map. toAlarm reads an
 * incoming ReadableMap, while toMap and toArray write outgoing ones using the same key names, so a
 * written map has the shape toAlarm expects.
 */
package co.cyrelor.modules.alarm

import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.alarm.domain.model.AlarmId
import co.cyrelor.alarm.domain.model.NotificationData
import co.cyrelor.alarm.domain.model.NotificationId
import co.cyrelor.alarm.domain.model.Repeats
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

class AlarmMapper(private val defaultNotificationText: String) {
    private fun notificationToMap(notificationData: NotificationData): WritableMap =
        WritableNativeMap().apply {
            putInt("id", notificationData.id.value)
            putString("title", notificationData.title)
            putString("message", notificationData.message)
        }

    // Empty texts fall back to the default text; missing ones stay null.
    private fun parseNotification(map: ReadableMap): NotificationData {
        return NotificationData(
            id = NotificationId(map.getInt("id")),
            title = map.getString("title")?.ifEmpty { defaultNotificationText },
            message = map.getString("message")?.ifEmpty { defaultNotificationText }
        )
    }

    /**
     * requireNotNull throws IllegalArgumentException when wakeup, bedtime or notificationData is
     * null.
     */
    fun toAlarm(alarm: ReadableMap): Alarm {
        return Alarm(
            AlarmId(alarm.getInt("id")),
            wakeup = requireNotNull(alarm.getString("wakeup")),
            bedtime = requireNotNull(alarm.getString("bedtime")),
            repeats = Repeats(alarm.getInt("repeats")),
            isActive = alarm.getBoolean("isActive"),
            notificationData = parseNotification(requireNotNull(alarm.getMap("notificationData")))
        )
    }

    fun toMap(alarm: Alarm): WritableMap = WritableNativeMap().apply {
        putInt("id", alarm.id.value)
        putString("bedtime", alarm.bedtime)
        putString("wakeup", alarm.wakeup)
        // Repeats travels as its raw bitmask int, the same int toAlarm wraps back into Repeats.
        putInt("repeats", alarm.repeats.bitmask)
        putBoolean("isActive", alarm.isActive)
        putMap("notificationData", notificationToMap(alarm.notificationData))
    }

    /**
     * Alarms are pushed in list order, each through toMap.
     */
    fun toArray(alarms: List<Alarm>): WritableNativeArray = WritableNativeArray().apply {
        alarms.forEach {
            pushMap(toMap(it))
        }
    }
}
