/*
 * Pairs an event type with its parameters as one serializable analytics record, compared and
 * hashed by both fields.
 */
package alarm.analytics

import kotlinx.serialization.Serializable

@Serializable
class AlarmAnalyticsEvent(val eventType: AlarmAnalyticsEventType, val params: AlarmAnalyticsEventParams) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AlarmAnalyticsEvent) return false
        if (eventType != other.eventType) return false
        if (params != other.params) return false
        return true
    }

    /**
     * The hash is the type hash times 31 plus the params hash, which keeps it consistent with
     * equals.
     */
    override fun hashCode(): Int = eventType.hashCode() * 31 + params.hashCode()
    override fun toString(): String = "AlarmAnalyticsEvent(eventType=$eventType, params=$params)"
}
