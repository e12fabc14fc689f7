// Stands for RevenueCat's com.revenuecat.purchases.PurchasesConfiguration: the app user id and observer mode that Purchases.configure takes (the API key is taken, not kept).
package com.revenuecat.purchases

import android.content.Context

open class PurchasesConfiguration(builder: Builder) {

    val context: Context = builder.context
    val appUserID: String? = builder.appUserID
    val observerMode: Boolean = builder.observerMode

    open class Builder(val context: Context, apiKey: String) {
        internal var appUserID: String? = null
        internal var observerMode: Boolean = false

        fun appUserID(appUserID: String?): Builder = apply { this.appUserID = appUserID }

        fun observerMode(observerMode: Boolean): Builder = apply { this.observerMode = observerMode }

        open fun build(): PurchasesConfiguration = PurchasesConfiguration(this)
    }
}
