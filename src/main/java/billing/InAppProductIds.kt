/*
 * Classifies product ids as consumable or non-consumable only by their string prefix.
 */
package billing

fun String.isInAppConsumable(): Boolean {
    return this.startsWith("app.cyrelor.c.")
}

fun String.isInAppNonConsumable(): Boolean {
    return this.startsWith("app.cyrelor.nc.")
}
