// Stands for RevenueCat's com.revenuecat.purchases.Purchases: the configured shared instance, recording the subscriber attributes and ids the app sets (no network).
package com.revenuecat.purchases

import android.annotation.SuppressLint
import android.provider.Settings

class Purchases internal constructor(val configuration: PurchasesConfiguration) {

    private val subscriberAttributes = linkedMapOf<String, String?>()

    /** The subscriber attributes set so far, reserved ones ("$"-prefixed) included. */
    val attributes: Map<String, String?>
        get() = synchronized(subscriberAttributes) { subscriberAttributes.toMap() }

    init {
        log("configured: appUserID=${configuration.appUserID}, observerMode=${configuration.observerMode}")
    }

    fun setAttributes(attributes: Map<String, String?>) {
        record(attributes)
    }

    @SuppressLint("HardwareIds")
    fun collectDeviceIdentifiers() {
        val androidId = Settings.Secure.getString(configuration.context.contentResolver, Settings.Secure.ANDROID_ID)
        record(mapOf("\$androidId" to androidId, "\$ip" to "true"))
    }

    fun setAppsflyerID(appsflyerID: String?) {
        // This stub records only the AppsFlyer id; RevenueCat's SDK also collects the device
        // identifiers and sets them along with it.
        record(mapOf("\$appsflyerId" to appsflyerID))
    }

    fun setOnesignalID(onesignalID: String?) {
        record(mapOf("\$onesignalId" to onesignalID))
    }

    private fun record(attributes: Map<String, String?>) {
        synchronized(subscriberAttributes) { subscriberAttributes.putAll(attributes) }
        attributes.forEach { (key, value) -> log("attribute $key = $value") }
    }

    /** What RevenueCat's backend would receive, shown in the runner's output. */
    private fun log(message: String) {
        println("> revenuecat $message")
    }

    companion object {
        @Volatile
        private var backingFieldSharedInstance: Purchases? = null

        @JvmStatic
        var sharedInstance: Purchases
            get() = backingFieldSharedInstance
                ?: throw UninitializedPropertyAccessException(
                    "There is no singleton instance. Make sure you configure Purchases before trying to get the default instance."
                )
            private set(value) {
                backingFieldSharedInstance = value
            }

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration).also { sharedInstance = it }
    }
}
