/*
 * Converts alarm analytics events into React Native bridge structures: each event becomes a map
 * with its type string and a nested params map, and eventsToArray keeps the input order.
 */
package co.cyrelor.modules.alarm

import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import alarm.analytics.AlarmAnalyticsEvent
import alarm.analytics.AlarmAnalyticsEventParams

class AnalyticsEventMapper {
    private fun eventParamsToMap(params: AlarmAnalyticsEventParams): WritableNativeMap {
        val map = WritableNativeMap().apply {
            putString("manualClientTime", params.manualClientTime)
        }

        // Beyond the shared manualClientTime, started events add wakeupTime and stopped events add
        // the action's value string.
        when (params) {
            is AlarmAnalyticsEventParams.AlarmStartedAnalyticsEventParams -> {
                map.putString("wakeupTime", params.wakeupTime)
            }
            is AlarmAnalyticsEventParams.AlarmStoppedAnalyticsEventParams -> {
                map.putString("action", params.action.analyticsName)
            }
        }

        return map
    }

    fun eventToMap(analyticsEvent: AlarmAnalyticsEvent): WritableMap =
        WritableNativeMap().apply {
            putString("type", analyticsEvent.eventType.toString())
            putMap("params", eventParamsToMap(analyticsEvent.params))
        }

    fun eventsToArray(events: List<AlarmAnalyticsEvent>): WritableNativeArray =
        WritableNativeArray().apply {
            events.forEach {
                pushMap(eventToMap(it))
            }
        }
}
