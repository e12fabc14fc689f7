/*
 * Pairs each renewal type with its hyphenated lowercase string value.
 */
package billing

enum class RenewalType(val value: String) {
    AUTO_RENEWABLE("auto-renewable"),
    NON_RENEWABLE("non-renewable"),
}
