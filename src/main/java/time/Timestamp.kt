/*
 * A point in time as milliseconds since the epoch, as Play Billing gives a purchase's time.
 */
package time

@JvmInline
value class Timestamp(val value: Long) {

    companion object {
        fun fromTimestamp(timestamp: Long): Timestamp = Timestamp(timestamp)
    }
}
