/*
 * Wraps the app's real RNStoreModule for tests. It reaches the module through the React instance
 * manager, starts a local purchase server, installs the work runner, and records every JavaScript
 * event with bridge collections turned plain. settle() turns a promise call into a ("resolve" or
 * "reject", value) pair by spinning the main looper until the promise settles, and awaitValue()
 * does the same for any value. payForEverything() programs the billing stub to answer purchase
 * flows with paid purchases built by purchaseJson(). Each test must call close() afterwards to
 * reset billing, uninstall the runner and take the server down.
 */
package co.cyrelor.modules.store

import android.os.Looper
import co.cyrelor.MainActivity
import co.cyrelor.MainApplication
import com.android.billingclient.api.PaidBilling
import com.android.billingclient.api.Purchase
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import di.FeatureStoreComponent
import host.runner.WorkRunner
import host.server.LocalServer
import locator.ServiceLocator
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app as MainApplication builds it, its store module as JavaScript calls it, and the local purchase server. */
class StoreHarness {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Resolved from the locator so that field() can read its private members by reflection.
     */
    val component: FeatureStoreComponent = ServiceLocator.get(app).get(FeatureStoreComponent::class)
    /**
     * The server starts with the harness, and close() must take it down.
     */
    val server: LocalServer = LocalServer.start()
    val events = mutableListOf<Pair<String, Any?>>()
    private val manager = app.reactNativeHost.reactInstanceManager
    val module = manager.getNativeModule("RNStoreModule") as StoreModule

    init {
        // Installed at construction, so tests can run queued WorkManager jobs through
        // WorkRunner.run.
        WorkRunner.install(app)
        // plain() converts bridge maps and arrays, so events compare directly with Kotlin
        // collections.
        manager.currentReactContext!!.addJSEventListener { name, data -> events += name to plain(data) }
    }

    fun close() {
        // Undoes payForEverything, so the next harness starts with unpaid answers.
        PaidBilling.unpaid()
        WorkRunner.uninstall()
        server.down()
    }

    /**
     * Some purchase flows need a live activity; setup() takes it through create, start and resume.
     */
    fun openActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** What JavaScript gets: ("resolve", value) or ("reject", {code, message, userInfo}). */
    fun settle(call: (Promise) -> Unit): Pair<String, Any?> {
        var result: Pair<String, Any?>? = null
        // The first settle is what counts, because awaitValue returns as soon as result is
        // non-null.
        call(PromiseImpl({ result = "resolve" to plain(it[0]) }, { result = "reject" to plain(it[0]) }))
        return awaitValue { result }
    }

    /** Lets the main looper run, with the clock moving on, until [value] gives something. */
    fun <T : Any> awaitValue(value: () -> T?): T {
        // A wall-clock deadline of 20 s, while virtual time moves 100 ms per round regardless.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "nothing came" }
            // idleFor moves the main looper's clock 100 ms and runs what falls due, so delays
            // inside the module elapse.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep lets work on other threads post back to the main looper before
            // the next check.
            Thread.sleep(5)
        }
    }

    fun loadProducts(vararg products: Pair<String, String>): Pair<String, Any?> {
        // Ids map to their product type string, as JavaScript sends them.
        module.setProductsIds(WritableNativeMap().apply { products.forEach { (id, type) -> putString(id, type) } })
        return settle(module::loadProducts)
    }

    /** The store answers a purchase flow paid, with an unacknowledged purchase of the product. */
    fun payForEverything() {
        PaidBilling.answerWith { _, params ->
            val sku = params.skuDetails.sku
            listOf(Purchase(purchaseJson(sku, "token-$sku"), "signature-$sku"))
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T =
        FeatureStoreComponent::class.java.getDeclaredField(name).apply { isAccessible = true }.get(component) as T

    companion object {
        const val YEARLY = "app.cyrelor.premium.yearly"
        const val MONTHLY = "app.cyrelor.premium.monthly"
        const val CREDITS = "app.cyrelor.c.credits.50"
        const val FOREST = "app.cyrelor.nc.forest"

        /** A subscription record as the purchase server keeps it. */
        fun subscriptionRecord(token: String, status: String): JSONObject = JSONObject()
            .put("product_id", YEARLY).put("order_id", "GPA.$token").put("purchase_token", token)
            .put("product_type", "auto-renewable").put("product_term", "P1Y").put("product_trial", "P7D")
            .put("store_type", "google").put("status", status).put("is_auto_renewing", true).put("is_active", true)
            .put("created_dt", "2024-01-02T03:04:05").put("updated_dt", "2024-01-02T03:04:05")
            .put("expire_dt", "2025-01-02T03:04:05.000Z")

        /**
         * state defaults to 1; callers pass another value to build a purchase the mappers treat as
         * inactive.
         */
        fun purchaseJson(sku: String, token: String, state: Int = 1): String = JSONObject()
            .put("orderId", "GPA.$token").put("packageName", "co.cyrelor").put("productId", sku)
            .put("purchaseTime", 1_700_000_000_000L).put("purchaseState", state)
            .put("purchaseToken", token).put("acknowledged", false).toString()

        /**
         * Converts bridge collections to HashMap or ArrayList and returns any other value
         * unchanged.
         */
        fun plain(value: Any?): Any? = when (value) {
            is ReadableMap -> value.toHashMap()
            is ReadableArray -> value.toArrayList()
            else -> value
        }
    }
}
