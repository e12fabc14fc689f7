/*
 * Builds a clock-time formatter in the default locale, picking "HH:mm" or "hh:mm" by whether the
 * device clock reports 24-hour format.
 */
package clock

import app.date.DateFormatter
import app.date.PatternDateFormatter
import app.locale.LocaleProvider

class ClockFormatProvider(
    private val deviceClock: DeviceClock,
    private val localeProvider: LocaleProvider
) {
    fun createFormatter(): DateFormatter {
        return PatternDateFormatter(
            if (deviceClock.is24HourFormat()) {
                "HH:mm"
            } else {
                "hh:mm"
            },
            localeProvider.getDefaultLocale()
        )
    }
}
