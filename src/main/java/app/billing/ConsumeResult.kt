/*
 * Pairs the BillingResult of a consume call with its purchase token, which may be null.
 * consumePurchase builds one from the consumeAsync callback, and equality and hashing cover both
 * fields.
 */
package app.billing

import androidx.annotation.RecentlyNonNull
import com.android.billingclient.api.BillingResult

/**
 * A wrapper (helper) class to parse the consume purchase response.
 */
class ConsumeResult internal constructor(
    @RecentlyNonNull val billingResult: BillingResult,
    @RecentlyNonNull private val purchaseToken: String?
) {
    override fun equals(@RecentlyNonNull other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConsumeResult) return false

        if (billingResult != other.billingResult) return false
        if (purchaseToken != other.purchaseToken) return false

        return true
    }

    override fun hashCode(): Int {
        var result = billingResult.hashCode()
        // Standard 31-multiplier combination, where a null token contributes 0, so two results
        // that are equal under equals always share a hash.
        result = 31 * result + (purchaseToken?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ConsumeResult(billingResult=$billingResult, purchaseToken=$purchaseToken)"
    }
}
