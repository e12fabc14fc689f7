/*
 * The battery-optimisation state: SKIP where it does not matter, GRANTED when the app is exempt,
 * DENIED otherwise; toResult gives its lowercase name for JavaScript.
 */
package permissions

enum class BatteryOptimizationState {
    SKIP,
    GRANTED,
    DENIED;

    fun toResult(): String = name.lowercase()
}
