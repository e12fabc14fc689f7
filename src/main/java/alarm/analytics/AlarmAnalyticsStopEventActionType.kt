/*
 * Lists the ways an alarm stops, each with a short analytics name.
 */
package alarm.analytics

import kotlinx.serialization.Serializable

@Serializable
enum class AlarmAnalyticsStopEventActionType(val analyticsName: String) {
    PRESS_BUTTON("pressButton"),
    APPLICATION_KILLED("appKill"),
    SOUND_OVER("soundOver")
}
