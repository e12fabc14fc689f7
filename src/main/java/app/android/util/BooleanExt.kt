/*
 * Null-safe Boolean helper in which a null receiver counts as false.
 */
package app.android.util

fun Boolean?.orFalse(): Boolean {
    return this ?: false
}
