/*
 * Pairs the BillingResult of a SKU details query with the returned details list, which may be
 * null. querySkuDetails builds one from the querySkuDetailsAsync callback, and both fields drive
 * equality.
 */
package app.billing

import androidx.annotation.RecentlyNonNull
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

/**
 * A wrapper (helper) class to parse the sku details response.
 */
class SkuDetailsResult internal constructor(
    @RecentlyNonNull val billingResult: BillingResult,
    @RecentlyNonNull val skuDetails: List<SkuDetails>?
) {
    override fun equals(@RecentlyNonNull other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkuDetailsResult) return false

        if (billingResult != other.billingResult) return false
        if (skuDetails != other.skuDetails) return false

        return true
    }

    override fun hashCode(): Int {
        var result = billingResult.hashCode()
        // A null list hashes as 0, matching equals, where two null lists count as equal.
        result = 31 * result + (skuDetails?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SkuDetailsResult(billingResult=$billingResult, skuDetailsList=$skuDetails)"
    }
}
