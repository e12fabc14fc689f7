/*
 * Flattens an AlarmStatus into a bridge map: status is always written, while alarmId, alarmDate
 * and extraData appear only when non-null, so absent values show up as missing keys.
 */
package co.cyrelor.modules.alarm

import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import alarm.AlarmStatus

class AlarmStatusMapper {
    fun statusToMap(alarmStatus: AlarmStatus): WritableMap = WritableNativeMap().apply {
        putString("status", alarmStatus.status.value)

        alarmStatus.alarmId?.let { putInt("alarmId", it.value) }
        alarmStatus.alarmDate?.let { putInt("alarmDate", it) }
        if (alarmStatus.extraData != null) {
            putString("extraData", alarmStatus.extraData)
        }
    }
}
