/*
 * Sends alarm analytics to React Native as named module events. One is an empty-map event for
 * opening an affirmation, and the other is a batch event whose array payload the
 * AnalyticsEventMapper builds.
 */
package app.alarm.analytics

import alarm.analytics.AlarmAnalyticsEvent
import co.cyrelor.modules.alarm.AnalyticsEventMapper
import app.utils.sendArrayEvent
import app.utils.sendMapEvent
import com.facebook.react.bridge.ReactApplicationContext

class AlarmAnalyticsBridge(
  private val context: ReactApplicationContext,
  private val reactAnalyticsEventMapper: AnalyticsEventMapper,
) {

  fun sendOpenAffirmationEvent() {
    context.sendMapEvent(
      eventName = "ALARM_OPEN_AFFIRMATION_EVENT",
      params = mapOf(),
    )
  }

  fun sendBatchEvents(events: List<AlarmAnalyticsEvent>) {
    context.sendArrayEvent(
      eventName = "BATCH_ANALYTICS_EVENT",
      params = reactAnalyticsEventMapper.eventsToArray(events),
    )
  }
}
