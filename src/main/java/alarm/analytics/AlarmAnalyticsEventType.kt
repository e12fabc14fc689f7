/*
 * Names the two alarm analytics events: started and stopped.
 */
package alarm.analytics

import kotlinx.serialization.Serializable

@Serializable
enum class AlarmAnalyticsEventType { ALARM_STARTED_EVENT, ALARM_STOPPED_EVENT }
