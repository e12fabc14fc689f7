/*
 * Wraps a failed BillingResult as an exception that keeps its response code and debug message.
 */
package co.cyrelor.modules.store.billing

import com.android.billingclient.api.BillingResult

open class BillingException(billingResult: BillingResult) : Exception() {
    val responseCode = billingResult.responseCode
    val code: Int get() = responseCode
    override val message: String = billingResult.debugMessage
}
