/*
 * Lists the alarm states, each with a lowercase string value.
 */
package alarm

enum class AlarmStatusType(val value: String) {
    ACTIVE("active"),
    PENDING("pending"),
    OFF("off")
}
