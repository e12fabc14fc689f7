/*
 * Checks the store's rules beneath the JavaScript surface. Paid purchases are verified, consumed
 * or synced according to product type, and StoreRepository fetches again only while the server
 * returns an empty list. Failures carry their status code, and prices per period and pending
 * purchases are derived from billing data. Some tests go through the module with the local server
 * and the work runner. Others reach StoreRepository by reflection through field(), call it inside
 * MainScope, and wait with awaitValue() for the coroutine to set its result.
 */
package co.cyrelor.modules.store

import android.os.SystemClock
import app.billing.ConsumablePurchaseMapper
import app.billing.NonConsumablePurchaseMapper
import app.result.AlarmSoundResult
import app.utils.getLocalizedMonthlyPrice
import app.utils.getLocalizedWeeklyPrice
import app.utils.getLocalizedYearlyPrice
import app.utils.toProductMap
import app.utils.toWritableMap
import billing.ProductBrand
import billing.ProductCategory
import billing.PurchaseRecord
import co.cyrelor.common.ReactException
import co.cyrelor.modules.store.StoreHarness.Companion.CREDITS
import co.cyrelor.modules.store.StoreHarness.Companion.FOREST
import co.cyrelor.modules.store.StoreHarness.Companion.YEARLY
import co.cyrelor.modules.store.StoreHarness.Companion.purchaseJson
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import host.runner.AsyncStorage
import host.runner.WorkRunner
import host.server.LocalServer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StoreRepository

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {

    private val store = StoreHarness()

    @After
    fun close() = store.close()

    @Test
    fun paidPurchasesAreVerifiedConsumedAndSynced() {
        store.openActivity()
        // Lets the sync worker authorise its call to the server.
        AsyncStorage.setItem(store.app, "auth-tokens-production", "auth-7")
        // Only the yearly subscription is seeded on the server, under the token its paid purchase
        // will carry.
        store.server.purchases.addSubscription(StoreHarness.subscriptionRecord("token-$YEARLY", "trial"))
        store.loadProducts(YEARLY to "auto-renewable", CREDITS to "consumable", FOREST to "non-consumable")
        store.payForEverything()

        val (how, bought) = store.settle { store.module.buyProduct(YEARLY, it) }
        val subscription = (bought as List<*>).single() as Map<*, *>
        assertEquals("resolve", how)
        // A trial record reads as a renewal that is not in a retry period.
        assertEquals(listOf(YEARLY, true, false, true, "1735787045000"),
            listOf("product_id", "is_trial", "is_in_retry_period", "is_renewal", "expires_date").map { subscription[it] })

        // The consumable resolves with its content id, its content type and purchaseTime as
        // purchase_date.
        val credits = (store.settle { store.module.buyProduct(CREDITS, it) }.second as List<*>).single() as Map<*, *>
        assertEquals(listOf("consumable", "credits.50", "dreamCredits", "1700000000000"),
            listOf("product_type", "contentId", "contentType", "purchase_date").map { credits[it] })
        val forest = (store.settle { store.module.buyProduct(FOREST, it) }.second as List<*>).single() as Map<*, *>
        // The non-consumable is typed sleepscape with the content id forest.
        assertEquals(listOf("non-consumable", "forest", "sleepscape"), listOf("product_type", "contentId", "contentType").map { forest[it] })

        // Only the non-consumable queued a sync, and this run stores it on the server.
        assertEquals(listOf("SyncInAppNonConsumablePurchaseWorker SUCCEEDED attempt 1"), WorkRunner.run(store.app))
        val (_, purchases) = store.settle(store.module::getPurchases)
        // getPurchases lists the subscription and the synced non-consumable; the consumed credits
        // do not appear.
        assertEquals(listOf(YEARLY, FOREST), (purchases as List<*>).map { (it as Map<*, *>)["product_id"] })
    }

    @Test
    fun storeRepositoryFetchesAgainOnlyWhileTheServerListIsEmpty() {
        // Read by reflection from the component's private field.
        val repository = store.field<StoreRepository>("storeRepository")
        store.server.purchases.addSubscription(StoreHarness.subscriptionRecord("known", "grace"))
        fun fetch(token: String): Pair<List<PurchaseRecord>, Long> {
            var result: Pair<List<PurchaseRecord>, Long>? = null
            MainScope().launch {
                val start = SystemClock.uptimeMillis()
                // An unknown token keeps the server list empty, so the repository fetches again
                // and the call takes at least 4 s of looper time; a known token returns within 2
                // s.
                val records = (repository.getPurchases(listOf(token), 0, 2) as AlarmSoundResult.Success).value
                result = records to SystemClock.uptimeMillis() - start
            }
            return store.awaitValue { result }
        }
        val (none, waited) = fetch("unknown")
        assertTrue(none.isEmpty() && waited >= 4_000)
        val (known, quick) = fetch("known")
        assertTrue(known.single().isActive && quick < 2_000)
    }

    @Test
    fun failuresRejectWithTheirCodes() {
        val repository = store.field<StoreRepository>("storeRepository")
        // The mapper builds a non-consumable purchase model from a credits sku under the
        // sleepscape brand.
        val purchase = NonConsumablePurchaseMapper().run {
            toPurchaseModel(toNonConsumablePurchase(Purchase(purchaseJson(CREDITS, "c-1"), "s"), ProductBrand.SLEEPSCAPE))
        }
        fun verify(): Throwable {
            var result: AlarmSoundResult<*>? = null
            MainScope().launch { result = repository.verifyInAppNonConsumablePurchase(purchase) }
            return (store.awaitValue { result } as AlarmSoundResult.Failure).throwable
        }
        // No auth token is set in this test, and the failure carries the server's 401.
        assertEquals(ReactException(401, "Unauthorized"), verify())
    }

    @Test
    fun pricesPerPeriodAndPendingConsumables() {
        // Builds SkuDetails from raw billing JSON, with the price in micros divided by a million.
        fun sku(period: String, micros: Long, intro: String = "") = SkuDetails(JSONObject()
            .put("productId", "p").put("type", "subs").put("price", "$" + micros / 1e6).put("price_amount_micros", micros)
            .put("price_currency_code", "USD").put("subscriptionPeriod", period)
            .put("introductoryPrice", intro).put("introductoryPriceAmountMicros", 1_200_000).toString())
        fun prices(s: SkuDetails) = listOf(s.getLocalizedWeeklyPrice(), s.getLocalizedMonthlyPrice(), s.getLocalizedYearlyPrice())
        // A weekly 2.99 scales to 155.48 a year (2.99 × 52).
        assertEquals(listOf("$2.99", "$2.99", "$155.48"), prices(sku("P1W", 2_990_000)))
        // A quarterly 19.99 gives 1.67 a week (/ 12), 6.66 a month (/ 3) and 79.96 a year (× 4).
        assertEquals(listOf("$1.67", "$6.66", "$79.96"), prices(sku("P3M", 19_990_000)))
        // With an introductory price, the weekly and yearly figures come from it (1.20 / 4 = 0.30,
        // 1.20 × 12 = 14.40), while the monthly figure stays the regular 9.99.
        assertEquals(listOf("$0.30", "$9.99", "$14.40"), prices(sku("P1M", 9_990_000, intro = "$1.20")))
        // A price of 59,000 in micros is past Int's range: JavaScript still gets it whole.
        assertEquals(5.9e10, sku("P1M", 59_000_000_000).toProductMap().toWritableMap().toHashMap()["price_micros"])

        // A purchase built with state 4 maps to an inactive consumable whose content id is gems.
        val pending = ConsumablePurchaseMapper().toConsumablePurchase(
            Purchase(purchaseJson("x.y.gems", "g-1", state = 4), "s"), ProductCategory.DREAM_CREDITS)
        assertEquals("gems" to false, pending.contentId to pending.isActive)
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
