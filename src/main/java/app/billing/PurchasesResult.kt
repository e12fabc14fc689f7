/*
 * Pairs the BillingResult of a purchases query with the returned purchase list. queryPurchases
 * builds one from the queryPurchasesAsync callback, both fields have getters, and both take part
 * in equality and hashing.
 */
package app.billing

import androidx.annotation.RecentlyNonNull
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * A wrapper (helper) class to parse the query purchases response.
 */
class PurchasesResult internal constructor(
    @RecentlyNonNull val billingResult: BillingResult,
    @RecentlyNonNull private val purchasesList: List<Purchase>
) {
    @RecentlyNonNull val purchases get() = purchasesList

    override fun equals(@RecentlyNonNull other: Any?): Boolean {
        if (this === other) return true
        if (other !is PurchasesResult) return false

        if (billingResult != other.billingResult) return false
        // List equality compares elements in order, so the same purchases in a different order
        // make two results unequal.
        if (purchasesList != other.purchasesList) return false

        return true
    }

    override fun hashCode(): Int {
        var result = billingResult.hashCode()
        result = 31 * result + purchasesList.hashCode()
        return result
    }

    override fun toString(): String {
        return "PurchasesResult(billingResult=$billingResult, purchasesList=$purchasesList)"
    }
}
