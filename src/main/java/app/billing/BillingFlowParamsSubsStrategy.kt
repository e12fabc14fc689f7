/*
 * Builds billing flow params for a subscription and attaches update params when an existing
 * purchase can be found. It waits for the owner's billing client, queries purchases of the SKU's
 * type, and takes the first purchase's token. Every failure on that path becomes a
 * null token through valueOrNull: the client not being ready, the result not being connected, or
 * no purchases at all. The params are then built with the SKU details alone.
 */
package app.billing

import app.result.AlarmSoundResult
import app.result.valueOrNull
import billing.BillingClientOwner
import billing.asResult
import billing.isConnected
import billing.waitUntilReady
import co.cyrelor.modules.store.billing.BillingException
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails

internal class BillingFlowParamsSubsStrategy(
    private val billingClientOwner: BillingClientOwner,
) : BillingFlowParamsStrategy {
    override suspend fun buildParams(skuDetails: SkuDetails): BillingFlowParams =
        BillingFlowParams
            .newBuilder()
            .apply {
                // The client is awaited with 2000 and the outcome is wrapped by asResult; a
                // Failure passes through unchanged and later becomes a null token.
                when (val clientResult = billingClientOwner().waitUntilReady(2000).asResult()) {
                    is AlarmSoundResult.Success ->
                        with(clientResult.value.queryPurchases(skuDetails.type)) {
                            when {
                                billingResult.isConnected ->
                                    purchases.firstOrNull()?.let { AlarmSoundResult.Success(it.purchaseToken) }
                                        ?: AlarmSoundResult.Failure(IllegalStateException("No purchase token"))
                                else -> AlarmSoundResult.Failure(BillingException(billingResult))
                            }
                        }
                    is AlarmSoundResult.Failure -> clientResult
                }.valueOrNull
                    .let { token ->
                        setSkuDetails(skuDetails)
                        // The SKU details are always set before this point; only a non-null token
                        // adds SubscriptionUpdateParams, built from the old purchase token and proration mode 1.
                        when (token) {
                            null -> this
                            else -> setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams
                                    .newBuilder()
                                    .setOldPurchaseToken(token)
                                    .setReplaceProrationMode(1)
                                    .build()
                            )
                        }
                    }
            }
            .build()
}
