/*
 * Pairs each consumability kind with its lowercase string value, hyphenated for non-consumable.
 */
package billing

enum class ConsumabilityType(val value: String) {
    CONSUMABLE("consumable"),
    NON_CONSUMABLE("non-consumable"),
}
