/*
 * Contract for turning SKU details into billing flow params; it suspends so that implementations
 * can wait on the billing client.
 */
package app.billing

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails

interface BillingFlowParamsStrategy {
    suspend fun buildParams(skuDetails: SkuDetails): BillingFlowParams
}
