/*
 * Wraps a billing client to load product details, list owned purchases, launch a purchase flow,
 * and acknowledge or consume purchases, with every result reported as an Outcome. Each operation
 * first gets a ready client from billingClientOwner through waitUntilReady(2000L), and if that
 * fails it returns the failure unchanged. Queries and purchase updates run on the io dispatcher,
 * and the purchase flow is launched on the main dispatcher. getProducts fills skuDetailsCache, and
 * buyProduct reads only that cache, so products must be loaded before they can be bought.
 */
package billing

import app.billing.BillingFlowParamsStrategy
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.ConsumeParams
import app.billing.acknowledgePurchase
import app.billing.consumePurchase
import app.billing.queryPurchases
import app.billing.querySkuDetails
import app.dispatch.DispatcherProvider
import billing.result.billingResultAsResult
import co.cyrelor.modules.store.NoSuchProductException
import co.cyrelor.modules.store.billing.BillingException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.facebook.react.ReactNativeHost
import kotlinx.coroutines.withContext
import app.result.AlarmSoundResult as Outcome

class BillingRepository(
    private val reactNativeHost: ReactNativeHost,
    private val billingClientOwner: BillingClientOwner,
    private val billingFlowParamsInAppStrategy: BillingFlowParamsStrategy,
    private val billingFlowParamsSubsStrategy: BillingFlowParamsStrategy,
    private val dispatcherProvider: DispatcherProvider
) {

    /**
     * SkuDetails Cache
     */
    private val skuDetailsCache = mutableListOf<SkuDetails>()

    suspend fun acknowledge(purchase: Purchase): Outcome<Unit> = withContext(dispatcherProvider.io) {
        // A purchase that is already acknowledged succeeds at once, without waiting for the
        // client.
        if (purchase.isAcknowledged) return@withContext Outcome.Success(Unit)

        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().apply {
            setPurchaseToken(purchase.purchaseToken)
        }.build()

        // Only the Failure branch returns early, so the client value below is always a ready
        // client.
        val billingClient = when (val clientResult = billingClientOwner.billingClient.waitUntilReady(2000L).asResult()) {
            is Outcome.Success -> clientResult.value
            is Outcome.Failure -> return@withContext clientResult
        }
        val billingResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams)
        // Success depends only on isConnected() of the returned result, and any other result is
        // wrapped in a BillingException.
        if (billingResult.isConnected) {
            Outcome.Success(Unit)
        } else {
            Outcome.Failure(BillingException(billingResult))
        }
    }

    /**
     * Unlike acknowledge, this does not check the purchase's state first, so every call goes to
     * the client.
     */
    suspend fun consume(purchase: Purchase): Outcome<Unit> = withContext(dispatcherProvider.io) {
        val consumeParams = ConsumeParams.newBuilder().apply {
            setPurchaseToken(purchase.purchaseToken)
        }.build()

        val billingClient = when (val clientResult = billingClientOwner.billingClient.waitUntilReady(2000L).asResult()) {
            is Outcome.Success -> clientResult.value
            is Outcome.Failure -> return@withContext clientResult
        }
        // consumePurchase returns more than a result, and only its billingResult decides the
        // outcome.
        val billingResult = billingClient.consumePurchase(consumeParams).billingResult
        if (billingResult.isConnected) {
            Outcome.Success(Unit)
        } else {
            Outcome.Failure(BillingException(billingResult))
        }
    }

    suspend fun buyProduct(productId: String): Outcome<Unit> {
        // The lookup uses only the cache. If getProducts has never succeeded, or the sku was not
        // in the last lists, this returns NoSuchProductException without contacting the client.
        val productDetails = skuDetailsCache.firstOrNull { it.sku == productId } ?: return Outcome.Failure(
            NoSuchProductException(productId = productId)
        )

        /**
         * Fails when there is no react context or no activity attached to it
         */
        val currentActivity = requireNotNull(reactNativeHost.reactInstanceManager.currentReactContext?.currentActivity)

        // This throws IllegalStateException for a type other than INAPP or SUBS, and it does so
        // before waiting for the client.
        val billingFlowParams = productDetails.createBillingFlowParams()

        val billingClient = when (val clientResult = billingClientOwner.billingClient.waitUntilReady(2000L).asResult()) {
            is Outcome.Success -> clientResult.value
            is Outcome.Failure -> return clientResult
        }
        // Launching the flow needs the activity, so it switches to the main dispatcher, and
        // billingResultAsResult turns the launch result into an Outcome.
        return withContext(dispatcherProvider.main) {
            billingResultAsResult(billingClient.launchBillingFlow(currentActivity, billingFlowParams))
        }
    }

    /**
     * The product's type picks which injected strategy builds the flow parameters.
     */
    private suspend fun SkuDetails.createBillingFlowParams(): BillingFlowParams = when (type) {
        BillingClient.SkuType.INAPP -> billingFlowParamsInAppStrategy.buildParams(this)
        BillingClient.SkuType.SUBS -> billingFlowParamsSubsStrategy.buildParams(this)
        else -> throw IllegalStateException("Invalid SKU type")
    }

    suspend fun getProducts(
        subsSkus: List<String>,
        inAppSkus: List<String>
    ): Outcome<List<SkuDetails>> {
        // Subscriptions are queried first. If that query fails, the in-app query never runs and
        // the cache keeps its earlier contents.
        val subsSkuDetailsList = when (val subsResult = querySkuDetails(subsSkus, BillingClient.SkuType.SUBS)) {
            is Outcome.Success -> subsResult.value
            is Outcome.Failure -> return Outcome.Failure(subsResult.error)
        }

        return when (val inAppResult = querySkuDetails(inAppSkus, BillingClient.SkuType.INAPP)) {
            is Outcome.Success -> {
                // The cache is replaced only when both queries succeed. For example, 2
                // subscription details and 3 in-app details leave 5 entries, with subscriptions
                // first.
                skuDetailsCache.clear()
                skuDetailsCache.addAll(subsSkuDetailsList)
                skuDetailsCache.addAll(inAppResult.value)
                // The returned list is the cache object itself, so a later successful getProducts
                // call changes what a caller holds.
                Outcome.Success(skuDetailsCache)
            }
            is Outcome.Failure -> Outcome.Failure(inAppResult.error)
        }
    }

    suspend fun getPurchases(): Outcome<List<Purchase>> {
        val subsPurchasesList = when (val subsPurchasesResult = getPurchasesBySkuType(BillingClient.SkuType.SUBS)) {
            is Outcome.Success -> subsPurchasesResult.value
            is Outcome.Failure -> return Outcome.Failure(subsPurchasesResult.error)
        }

        // The combined list lists subscription purchases before in-app ones. A failure in either
        // query discards the other's results.
        return when (val inAppPurchasesResult = getPurchasesBySkuType(BillingClient.SkuType.INAPP)) {
            is Outcome.Success -> Outcome.Success(subsPurchasesList + inAppPurchasesResult.value)
            is Outcome.Failure -> Outcome.Failure(inAppPurchasesResult.error)
        }
    }

    private suspend fun getPurchasesBySkuType(@BillingClient.SkuType skuType: String): Outcome<List<Purchase>> = withContext(dispatcherProvider.io) {
        val billingClient = when (val clientResult = billingClientOwner.billingClient.waitUntilReady(2000L).asResult()) {
            is Outcome.Success -> clientResult.value
            is Outcome.Failure -> return@withContext clientResult
        }
        val purchasesResult = billingClient.queryPurchases(skuType)
        val billingResult = purchasesResult.billingResult
        val purchases = purchasesResult.purchases
        // The purchases are read before the check but used only on success.
        if (billingResult.isConnected) {
            Outcome.Success(purchases)
        } else {
            Outcome.Failure(BillingException(billingResult))
        }
    }

    private suspend fun querySkuDetails(
        skus: List<String>,
        @BillingClient.SkuType skuType: String
    ): Outcome<List<SkuDetails>> = withContext(dispatcherProvider.io) {
        val params = SkuDetailsParams.newBuilder().apply {
            setSkusList(skus)
            setType(skuType)
        }.build()
        val billingClient = when (val clientResult = billingClientOwner.billingClient.waitUntilReady(2000L).asResult()) {
            is Outcome.Success -> clientResult.value
            is Outcome.Failure -> return@withContext clientResult
        }
        val skuDetailsResult = billingClient.querySkuDetails(params)
        val billingResult = skuDetailsResult.billingResult
        val skuDetails = skuDetailsResult.skuDetails
        if (billingResult.isConnected) {
            // A null details list from a successful query becomes an empty list, so callers never
            // receive null.
            Outcome.Success(skuDetails ?: emptyList())
        } else {
            Outcome.Failure(BillingException(billingResult))
        }
    }
}
