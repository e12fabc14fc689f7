/*
 * Builds billing flow params that carry only the given SKU details, with no waiting and no
 * subscription update data.
 */
package app.billing

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails

internal class BillingFlowParamsBasicStrategy : BillingFlowParamsStrategy {
    override suspend fun buildParams(skuDetails: SkuDetails): BillingFlowParams =
        BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
}
