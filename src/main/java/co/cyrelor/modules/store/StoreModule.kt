/*
 * Bridges store and purchase operations to React Native JavaScript under the name "RNStoreModule".
 * setProductsIds groups product ids by type into skuIds, which loadProducts reads, so ids must be
 * set before loading or the queries receive empty lists. Product queries and purchases run in
 * mainScope coroutines through billingInteractor, with loadProducts and getPurchases first waiting
 * for connectivity through networkMonitor. Purchase records are serialized by purchaseSerializer
 * and mostly settled on the UI queue thread. activate configures the RevenueCat shared instance
 * that setConversionData later writes attributes to.
 */
package co.cyrelor.modules.store

import android.annotation.SuppressLint
import app.network.NetworkMonitor
import app.utils.sendMapEvent
import app.utils.toBillingErrorMap
import app.utils.toCommonErrorMap
import app.utils.toProductMap
import app.utils.toWritableArray
import app.utils.toWritableMap
import billing.ConsumabilityType
import billing.PurchaseRecord
import billing.RenewalType
import billing.normalize
import app.result.AlarmSoundResult as Result
import co.cyrelor.modules.store.billing.BillingException
import com.appsflyer.AppsFlyerLib
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.onesignal.OneSignal
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import di.FeatureStoreComponent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class StoreModule(
    private val context: ReactApplicationContext,
    featureStoreComponent: FeatureStoreComponent
) : ReactContextBaseJavaModule(context) {

    /**
     * Coroutines launched from this scope run on the main dispatcher, which is MainScope's
     * default.
     */
    private val mainScope = MainScope()
    private val networkMonitor = NetworkMonitor(context)
    private val billingInteractor = featureStoreComponent.billingInteractor
    private val purchaseSerializer = featureStoreComponent.purchaseSerializer

    /**
     * Maps a product type string to the product ids registered under it; written only by
     * setProductsIds and read by loadProducts.
     */
    private val skuIds: MutableMap<String, List<String>> = mutableMapOf()

    @ReactMethod
    fun setConversionData(data: ReadableMap) {
        val mediaSource = data.getString("media_source")
        val campaign = data.getString("campaign")
        // The escaped dollar sign makes the keys literally "$mediaSource" and "$campaign", the
        // prefix RevenueCat uses for its reserved attributes.
        val attributes = mapOf("\$mediaSource" to mediaSource, "\$campaign" to campaign)
        Purchases.sharedInstance.setAttributes(attributes)
    }

    @ReactMethod
    fun activate(appUserId: String, promise: Promise) {
        // The promise always resolves with "OK" right after configuration, because initRevenueCat
        // has no path that reports a failure.
        initRevenueCat(appUserId)
        promise.resolve(ActivationResult.Ok.label)
    }

    @ReactMethod
    fun reloadPurchases(promise: Promise) {
        // Reload and restore both delegate to getPurchases, so they return the same serialized
        // list of current purchases.
        getPurchases(promise)
    }

    @ReactMethod
    fun restorePurchases(promise: Promise) {
        getPurchases(promise)
    }

    @ReactMethod
    fun cancelTrial(promise: Promise) {
        // Resolves true without doing any work.
        promise.resolve(true)
    }

    @ReactMethod
    fun clearPurchasedAppStorePromoProducts(promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun getPurchasedAppStorePromoProducts(promise: Promise) {
        // Always resolves an empty array.
        promise.resolve(emptyList<String>().toWritableArray())
    }

    /**
     * The whole dispatch runs on the UI queue thread, so both resolve and reject happen there;
     * buyProduct is the only caller.
     */
    private fun handlePurchaseResult(
        result: Result<List<PurchaseRecord>>,
        promise: Promise
    ) = context.runOnUiQueueThread {
        when (result) {
            is Result.Success -> handlePurchaseSuccess(result.value, promise)
            is Result.Failure -> handlePurchaseFailure(result.error, promise)
        }
    }

    /**
     * Only the success branch switches to the UI queue thread; the failure branch rejects on the
     * coroutine's thread.
     */
    private fun handleGetPurchasesResult(
        result: Result<List<PurchaseRecord>>,
        promise: Promise
    ) {
        when (result) {
            is Result.Success -> handleGetPurchasesSuccess(result.value, promise)
            is Result.Failure -> handleGetPurchasesFailure(result.error, promise)
        }
    }

    @SuppressLint("HardwareIds")
    private fun initRevenueCat(appUserId: String) {
        // Observer mode makes RevenueCat only observe purchases that the app's own billing code
        // completes.
        val configuration = PurchasesConfiguration
            .Builder(context, "YOUR_REVENUECAT_API_KEY")
            .appUserID(appUserId)
            .observerMode(true)
            .build()
        Purchases.configure(configuration)

        val purchases = Purchases.sharedInstance

        purchases.collectDeviceIdentifiers()
        // Attaches the AppsFlyer id, and the OneSignal user id only when device state and id are
        // non-null and the id is non-empty.
        purchases.setAppsflyerID(AppsFlyerLib.getInstance().getAppsFlyerUID(context))
        OneSignal.getDeviceState()?.userId?.let {
            if (it.isNotEmpty()) purchases.setOnesignalID(it)
        }
    }

    private fun handleGetPurchasesSuccess(value: List<PurchaseRecord>, promise: Promise) {
        val data = value.map(purchaseSerializer::serialize)
        context.runOnUiQueueThread {
            promise.resolve(data.toWritableArray())
        }
    }

    private fun handleGetPurchasesFailure(error: Throwable, promise: Promise) {
        // Each exception type chooses its rejection payload: a BillingException sends its code
        // plus an error map, a NotVerifiedException sends its code plus the exception itself, and
        // any other error is rejected as is.
        if (error is BillingException) {
            promise.reject(error.code.toString(), error.toBillingErrorMap())
        } else if (error is NotVerifiedException) {
            promise.reject(error.code.toString(), error)
        } else {
            promise.reject(error)
        }
    }

    private fun handlePurchaseSuccess(value: List<PurchaseRecord>, promise: Promise) {
        val data = value.map(purchaseSerializer::serialize)
        promise.resolve(data.toWritableArray())
    }

    private fun handlePurchaseFailure(error: Throwable, promise: Promise) {
        // For example, a default UserCancelledException is rejected with code "-877" and a fixed
        // message.
        when (error) {
            is BillingCommonException -> promise.reject(error.code.toString(), error.toCommonErrorMap())
            is UserCancelledException -> promise.reject(error.code.toString(), "User cancelled the purchase")
            else -> promise.reject(error)
        }
    }

    @ReactMethod
    fun setAutoloadProducts(autoLoadProducts: Boolean) {
        // nothing here
    }

    @ReactMethod
    fun setProductsIds(products: ReadableMap) {
        // Clearing first makes each call replace the whole grouping instead of merging with it.
        skuIds.clear()

        // Groups the product ids by the product type given as each entry's value
        val result = mutableMapOf<String, MutableList<String>>()
        products.entryIterator.forEach { entry ->
            val key = entry.value.toString()
            result.getOrPut(key) {
                return@getOrPut arrayListOf()
            }.add(entry.key)
        }

        skuIds.putAll(result)
    }

    @ReactMethod
    fun loadProducts(promise: Promise) {
        networkMonitor.runWhenConnected {
            mainScope.launch {
                // A type with no registered ids yields an empty list, and consumable and
                // non-consumable ids go together as the second argument.
                val autoRenewableSkuIds = skuIds[RenewalType.AUTO_RENEWABLE.value].orEmpty()
                val consumableSkuIds = skuIds[ConsumabilityType.CONSUMABLE.value].orEmpty()
                val nonConsumableSkuIds = skuIds[ConsumabilityType.NON_CONSUMABLE.value].orEmpty()

                when (val result = billingInteractor.querySkuDetails(autoRenewableSkuIds, consumableSkuIds + nonConsumableSkuIds)) {
                    is Result.Success -> {
                        // The map is keyed by sku, so a repeated sku keeps only its last product
                        // map.
                        val map = result.value.associate { it.sku to it.toProductMap() }
                        // The same map is both sent to JavaScript as an event and resolved through
                        // the promise.
                        context.sendMapEvent("productsUpdated", map)
                        context.runOnUiQueueThread {
                            promise.resolve(map.toWritableMap())
                        }
                    }
                    is Result.Failure -> {
                        val error = result.error
                        // Errors that are not a BillingException are rejected with the code
                        // "-1000".
                        val code = (error as? BillingException)?.code?.toString()
                        promise.reject(code ?: "-1000", error.message)
                    }
                }
            }
        }
    }

    @ReactMethod
    fun buyProduct(productId: String, promise: Promise) {
        mainScope.launch {
            try {
                // Failures that come back as Result.Failure go through handlePurchaseResult, while
                // exceptions thrown by the call are caught below.
                val result = billingInteractor.buyProduct(normalize(productId))
                handlePurchaseResult(result, promise)
            } catch (e: BillingException) {
                promise.reject(e.code.toString(), e.message)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    @ReactMethod
    fun getPurchases(promise: Promise) {
        // While the device is offline, the promise stays pending until a connection is available.
        networkMonitor.runWhenConnected {
            mainScope.launch {
                handleGetPurchasesResult(billingInteractor.getPurchases(), promise)
            }
        }
    }

    override fun getName(): String = "RNStoreModule"
}
