/*
 * Builds a clock-time formatter in the default locale, picking "HH:mm" or "hh:mm" by whether the
 * device clock reports 24-hour format.
 */
package clock

import app.date.DateFormatter
import app.date.PatternDateFormatter
import app.locale.LocaleProvider

class ClockFormatProvider(
    private val calendarUtils: DeviceClock,
    private val localization: LocaleProvider
) {
    fun createFormatter(): DateFormatter {
        return PatternDateFormatter(
            if (calendarUtils.is24HourFormat()) {
                "HH:mm"
            } else {
                "hh:mm"
            },
            localization.getDefaultLocale()
        )
    }
}
