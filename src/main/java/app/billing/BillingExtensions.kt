package app.billing

import androidx.annotation.RecentlyNonNull
import com.android.billingclient.api.*
import kotlinx.coroutines.CompletableDeferred

/**
 * A suspending method, which internally uses {@link #acknowledgePurchase(AcknowledgePurchaseParams, com.android.billingclient.api.AcknowledgePurchaseResponseListener)} to acknowledge a
 * purchase.
 */
@RecentlyNonNull
suspend fun BillingClient.acknowledgePurchase(
    @RecentlyNonNull acknowledgePurchaseParams: AcknowledgePurchaseParams
): BillingResult = CompletableDeferred<BillingResult>()
    .apply { acknowledgePurchase(acknowledgePurchaseParams) { billingResult -> complete(billingResult) } }
    .await()

/**
 * A suspending method, which internally uses {@link #consumeAsync(ConsumeParams, ConsumeResponseListener)} to consume a purchase.
 */
@RecentlyNonNull
suspend fun BillingClient.consumePurchase(
    @RecentlyNonNull consumeParams: ConsumeParams
) = CompletableDeferred<ConsumeResult>()
    .apply { consumeAsync(consumeParams) { billingResult, purchaseToken -> complete(ConsumeResult(billingResult, purchaseToken)) } }
    .await()

/**
 * A suspending method, which internally uses {@link #queryPurchasesAsync(String, PurchasesResponseListener)} to query purchases.
 */
@RecentlyNonNull
suspend fun BillingClient.queryPurchases(
    @RecentlyNonNull skuType: String
) = CompletableDeferred<PurchasesResult>()
    .apply { queryPurchasesAsync(skuType) { billingResult, purchasesList -> complete(PurchasesResult(billingResult, purchasesList))} }
    .await()

/**
 * A suspending method, which returns the details for a list of SKUs.
 */
@RecentlyNonNull
suspend fun BillingClient.querySkuDetails(
    @RecentlyNonNull skuDetailsParams: SkuDetailsParams,
)= CompletableDeferred<SkuDetailsResult>()
        .apply { querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetails -> complete(SkuDetailsResult(billingResult, skuDetails)) } }
        .await()
