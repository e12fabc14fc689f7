/*
 * Computes the next fire time of a repeating alarm and stores it, in epoch seconds, in the alarm's
 * notification data. The wakeup time is placed on today's date. It is then moved forward one day
 * at a time until the weekday is in the repeat bitmask, the time is not in the past, and it
 * differs from the last stored alarm's timestamp. The calculation runs on the io dispatcher.
 */
package alarm.domain

import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.alarm.domain.model.NotificationData
import co.cyrelor.alarm.domain.model.Repeats
import app.dispatch.DispatcherProvider
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext

class UserAlarmStateTimestampUseCase(
    private val dispatcherProvider: DispatcherProvider,
    private val lastUserAlarmRepository: AlarmRepository,
) {
    suspend fun calculateAlarmTimestamp(alarm: Alarm): Alarm {
        return withContext(dispatcherProvider.io) {
            val newNotificationData = calculateAlarmTimestamp(
                wakeup = alarm.wakeup,
                repeats = alarm.repeats,
                notificationData = alarm.notificationData
            )

            alarm.copy(notificationData = newNotificationData)
        }
    }

    private suspend fun calculateAlarmTimestamp(
        wakeup: String,
        repeats: Repeats,
        notificationData: NotificationData
    ): NotificationData {
        if (repeats.bitmask == 0) {
            // No repeat days: the timestamp is reset
            return notificationData.copy(timestampInSeconds = 0)
        }

        // wakeup is read as "hour:minute", so a missing part or a non-numeric part throws.
        val parts = wakeup.split(":")
        val hour = parts[0].toInt()
        val minute = parts[1].toInt()
        val timestamp = getNextAlarmTimestampByBitmask(
            bitmask = repeats.bitmask,
            hour = hour,
            minute = minute
        )

        return notificationData.copy(timestampInSeconds = timestamp)
    }

    private suspend fun getNextAlarmTimestampByBitmask(
        bitmask: Int,
        hour: Int,
        minute: Int,
    ): Int {
        // Without a last alarm the value 0 is compared, so only the weekday and the time decide.
        val lastAlarm = lastUserAlarmRepository.fetchAlarm()

        val lastTimestampMillis = TimeUnit.SECONDS.toMillis(
            lastAlarm?.notificationData?.timestampInSeconds?.toLong() ?: 0
        )

        val initialCalendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val now = Calendar.getInstance()

        val targetCalendar = findNextMatchingDay(
            bitmask = bitmask,
            calendar = initialCalendar,
            now = now,
            lastTimestampMillis = lastTimestampMillis
        )

        // Milliseconds are divided down to whole seconds before the Int conversion.
        return (targetCalendar.timeInMillis / 1000).toInt()
    }

    private fun findNextMatchingDay(
        bitmask: Int,
        calendar: Calendar,
        now: Calendar,
        lastTimestampMillis: Long
    ): Calendar {
        val isoDay = calendar.get(Calendar.DAY_OF_WEEK).toIsoWeekday()
        val isMatch = (isoDay.toDayBitmask() and bitmask) > 0
        // A time exactly equal to now still counts as future enough.
        val isFutureEnough = !calendar.before(now)

        // Example: with bitmask 1 (Monday only) on a Wednesday, Thursday through Sunday are
        // rejected and the following Monday at the wakeup time is returned. If that instant equals
        // the last alarm's timestamp, it is skipped and the Monday after is taken.
        if (isMatch && isFutureEnough && lastTimestampMillis != calendar.timeInMillis) {
            return calendar
        } else {
            // Move to the next day and check again
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            return findNextMatchingDay(
                bitmask = bitmask,
                calendar = calendar,
                now = now,
                lastTimestampMillis = lastTimestampMillis
            )
        }
    }

    // Calendar's Sunday-first day of week to Monday = 1 .. Sunday = 7
    private fun Int.toIsoWeekday() = (this - 1).takeIf { it != 0 } ?: 7

    // Monday is bit 0, Sunday is bit 6
    private fun Int.toDayBitmask() = 1 shl (this - 1)
}
