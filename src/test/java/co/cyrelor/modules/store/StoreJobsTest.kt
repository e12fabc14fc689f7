/*
 * Runs the store module's JavaScript-facing calls and the non-consumable sync worker from their
 * start, against the local purchase server. Each test builds a fresh StoreHarness and closes it
 * afterwards. The class reserves the server URL once, before any harness exists. Module calls go
 * through settle() or awaitValue(), which spin the main looper until an answer arrives. The worker
 * is enqueued with WorkManager and run through WorkRunner, whose returned lines report each
 * worker's state and attempt.
 */
package co.cyrelor.modules.store

import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import co.cyrelor.modules.store.StoreHarness.Companion.CREDITS
import co.cyrelor.modules.store.StoreHarness.Companion.FOREST
import co.cyrelor.modules.store.StoreHarness.Companion.MONTHLY
import co.cyrelor.modules.store.StoreHarness.Companion.YEARLY
import co.cyrelor.modules.store.worker.SyncInAppNonConsumablePurchaseWorker
import com.appsflyer.AppsFlyerLib
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableNativeMap
import com.onesignal.OneSignal
import com.revenuecat.purchases.Purchases
import host.runner.AsyncStorage
import host.runner.ScriptRunner
import host.runner.WorkRunner
import host.server.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 13-17, each from its start: RNStoreModule as JavaScript calls it, and the sync worker as WorkManager runs it. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {

    /**
     * JUnit creates a test instance for each method, so every test gets its own harness and
     * server.
     */
    private val store = StoreHarness()

    @After
    fun close() = store.close()

    @Test
    fun loadProductsAnswersTheCatalogueProducts() {
        // The unknown id is asked for but is absent from the answer.
        val (how, products) = store.loadProducts(
            YEARLY to "auto-renewable", MONTHLY to "auto-renewable", CREDITS to "consumable",
            FOREST to "non-consumable", "app.cyrelor.c.unknown" to "consumable"
        )
        assertEquals("resolve", how)
        products as Map<*, *>
        assertEquals(setOf(YEARLY, MONTHLY, CREDITS, FOREST), products.keys)
        val yearly = products[YEARLY] as Map<*, *>
        assertEquals("Premium (Cyrelor)", yearly["title"])
        assertEquals("$59.99", yearly["localized_price"])
        // Yearly 59.99 is shown as 5.00 a month (59.99 / 12 = 4.999) and as 1.15 a week (59.99 /
        // 52 = 1.154).
        assertEquals("$5.00", yearly["localized_price_monthly"])
        assertEquals("$1.15", yearly["localized_price_weekly"])
        assertEquals("$", yearly["locale_currency_symbol"])
        // The symbol follows each product's own currency, here the euro for the forest item.
        assertEquals("€", (products[FOREST] as Map<*, *>)["locale_currency_symbol"])
        // Exactly one productsUpdated event carries the same map the promise resolved with.
        assertEquals(listOf("productsUpdated" to products), store.events)
    }

    @Test
    fun loadProductsWaitsWhileOfflineAndAnswersOnceOnTheFirstConnection() {
        // With the network reported as none, loadProducts neither settles nor emits.
        ScriptRunner.network(store.app, "none")
        store.module.setProductsIds(WritableNativeMap().apply { putString(YEARLY, "auto-renewable") })
        val answers = mutableListOf<Any?>()
        store.module.loadProducts(PromiseImpl({ answers += it[0] }, { answers += it[0] }))
        pass()
        assertEquals(emptyList<Any?>() to emptyList<Any?>(), answers to store.events)

        ScriptRunner.network(store.app, "cellular")
        // The first connection produces the single answer; switching to wifi afterwards adds no
        // second event.
        store.awaitValue { answers.singleOrNull() }
        ScriptRunner.network(store.app, "wifi")
        pass()
        assertEquals(listOf("productsUpdated"), store.events.map { it.first })
    }

    /**
     * Ten rounds of 100 ms of looper time, each with a short real sleep.
     */
    private fun pass() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    @Test
    fun buyProductRejectsAProductNotLoadedAndTheUnpaidAnswer() {
        store.openActivity()
        // Before loadProducts no product is known, so buyProduct rejects with the sku in the
        // message.
        val (how, error) = store.settle { store.module.buyProduct(YEARLY, it) }
        assertEquals("reject" to "There's no product with sku $YEARLY", how to (error as Map<*, *>)["message"])

        store.loadProducts(YEARLY to "auto-renewable", CREDITS to "consumable")
        for (product in listOf(YEARLY, CREDITS)) {
            // Without payForEverything, the billing answer is a cancel for both a subscription and
            // a consumable, rejected with the code and message below.
            val (cancelled, cancel) = store.settle { store.module.buyProduct(product, it) }
            assertEquals("reject", cancelled)
            assertEquals(mapOf("code" to "-877", "message" to "User cancelled the purchase"), cancel)
        }
    }

    @Test
    fun getPurchasesAnswersWhatThePurchaseServerVerified() {
        store.openActivity()
        // The record uses the same token the paid purchase will carry, so verification finds it
        // and sees a trial.
        store.server.purchases.addSubscription(StoreHarness.subscriptionRecord("token-$YEARLY", "trial"))
        store.loadProducts(YEARLY to "auto-renewable")
        store.payForEverything()
        store.settle { store.module.buyProduct(YEARLY, it) }

        val (how, purchases) = store.settle(store.module::getPurchases)
        assertEquals("resolve", how)
        val subscription = (purchases as List<*>).single() as Map<*, *>
        // is_trial comes from the record's trial status, and expires_date is its expire_dt as
        // epoch milliseconds in a string.
        assertEquals(listOf(YEARLY, "token-$YEARLY", true, "1735787045000"),
            listOf("product_id", "purchase_token", "is_trial", "expires_date").map { subscription[it] })
    }

    @Test
    fun activateConfiguresRevenueCatAndTheSmallMethodsAnswer() {
        // activate resolves "OK" and configures RevenueCat for this user id in observer mode.
        assertEquals("resolve" to "OK", store.settle { store.module.activate("user-7", it) })
        val purchases = Purchases.sharedInstance
        assertEquals("user-7", purchases.configuration.appUserID)
        assertTrue(purchases.configuration.observerMode)
        // The AppsFlyer and OneSignal ids are set as RevenueCat attributes.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(store.app), purchases.attributes["\$appsflyerId"])
        assertEquals(OneSignal.getDeviceState()!!.userId, purchases.attributes["\$onesignalId"])

        // media_source and campaign land under the $mediaSource and $campaign attributes.
        store.module.setConversionData(WritableNativeMap().apply {
            putString("media_source", "instagram")
            putString("campaign", "spring")
        })
        assertEquals("instagram", purchases.attributes["\$mediaSource"])
        assertEquals("spring", purchases.attributes["\$campaign"])

        // These three calls resolve at once with fixed answers.
        assertEquals("resolve" to true, store.settle(store.module::cancelTrial))
        assertEquals("resolve" to true, store.settle(store.module::clearPurchasedAppStorePromoProducts))
        assertEquals("resolve" to emptyList<Any>(), store.settle(store.module::getPurchasedAppStorePromoProducts))
    }

    @Test
    fun syncWorkerStoresThePurchaseRetriesWhileTheServerIsDownAndFailsWithoutInput() {
        // The worker's server call is authorised with this stored token.
        AsyncStorage.setItem(store.app, "auth-tokens-production", "auth-7")
        fun enqueue(vararg input: Pair<String, String>) = WorkManager.getInstance(store.app).enqueue(
            OneTimeWorkRequestBuilder<SyncInAppNonConsumablePurchaseWorker>().setInputData(workDataOf(*input)).build()
        )
        fun purchase(token: String) = arrayOf(
            "KEY_PURCHASE_JSON" to StoreHarness.purchaseJson(FOREST, token),
            "KEY_PURCHASE_SIGNATURE" to "signature"
        )

        enqueue(*purchase("nc-1"))
        // One run: the worker succeeded on its first attempt.
        assertEquals(listOf("SyncInAppNonConsumablePurchaseWorker SUCCEEDED attempt 1"), WorkRunner.run(store.app))
        val stored = store.server.purchases.purchaseItem("nc-1")
        // The server stores the product id, the content id and type derived from it, and
        // created_dt from purchaseTime.
        assertEquals(listOf(FOREST, "forest", "sleepscape", "2023-11-14T22:13:20"),
            listOf("product_id", "content_id", "content_type", "created_dt").map { stored.getString(it) })

        store.server.down()
        enqueue(*purchase("nc-2"))
        // With the server down, the worker asks for a retry and stays ENQUEUED after attempt 1.
        assertEquals(listOf("SyncInAppNonConsumablePurchaseWorker ENQUEUED attempt 1"), WorkRunner.run(store.app))
        // The server is up again for the next case; the retried nc-2 is not run again here.
        store.server.up()

        enqueue("KEY_PURCHASE_JSON" to StoreHarness.purchaseJson(FOREST, "nc-3"))
        // Without a signature the worker fails outright instead of retrying.
        assertEquals(listOf("SyncInAppNonConsumablePurchaseWorker FAILED attempt 1"), WorkRunner.run(store.app))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheLocalServer() {
            // Reserves the local server's URL before any test builds a harness, which starts the
            // server.
            LocalServer.reserveUrl()
        }
    }
}
