/*
 * Pairs each offer phase, trial or grace, with its lowercase string value.
 */
package billing

enum class OfferPhase(val value: String) {
    TRIAL("trial"),
    GRACE("grace"),
}
