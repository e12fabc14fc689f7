/*
 * Supplies the current date and the device's 12- or 24-hour clock setting.
 */
package clock

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

class DeviceClock(
    private val context: Context,
) {
    fun currentDate(): Date = Date()

    fun is24HourFormat() = DateFormat.is24HourFormat(context)
}
