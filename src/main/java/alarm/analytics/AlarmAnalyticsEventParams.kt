/*
 * Defines the two parameter shapes an alarm event can carry, both sharing a client time string.
 * The sealed base sends JSON decoding through a custom serializer that picks the subclass by which
 * fields are present. Each subclass has its own generated serializer and compares by value.
 */
package alarm.analytics

import kotlinx.serialization.Serializable

@Serializable(with = AlarmAnalyticsEventParamsSerializer::class)
sealed class AlarmAnalyticsEventParams {
    /**
     * In AlarmEventFactory this holds the formatted device time at the moment the event is
     * created.
     */
    abstract val manualClientTime: String

    /**
     * Its wakeupTime field is the key the serializer checks to choose this subclass.
     */
    @Serializable
    class AlarmStartedAnalyticsEventParams(val wakeupTime: String, override val manualClientTime: String):
        AlarmAnalyticsEventParams() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AlarmStartedAnalyticsEventParams) return false
            if (wakeupTime != other.wakeupTime) return false
            if (manualClientTime != other.manualClientTime) return false
            return true
        }

        override fun hashCode(): Int = wakeupTime.hashCode() * 31 + manualClientTime.hashCode()
        override fun toString(): String =
            "AlarmStartedAnalyticsEventParams(wakeupTime=$wakeupTime, manualClientTime=$manualClientTime)"
    }

    /**
     * Chosen on decoding when the JSON has an action field but no wakeupTime.
     */
    @Serializable
    class AlarmStoppedAnalyticsEventParams(val action: AlarmAnalyticsStopEventActionType,
                                  override val manualClientTime: String):
        AlarmAnalyticsEventParams() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AlarmStoppedAnalyticsEventParams) return false
            if (action != other.action) return false
            if (manualClientTime != other.manualClientTime) return false
            return true
        }

        override fun hashCode(): Int = action.hashCode() * 31 + manualClientTime.hashCode()
        override fun toString(): String =
            "AlarmStoppedAnalyticsEventParams(action=$action, manualClientTime=$manualClientTime)"
    }
}
