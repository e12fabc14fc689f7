/*
 * Tells what kind of product a purchase is for, by its first product id, and whether the server
 * reports it active so that it still waits for an acknowledgement.
 */
package billing.util

import billing.isInAppConsumable
import billing.isInAppNonConsumable
import com.android.billingclient.api.Purchase

object PurchaseChecks {

    fun isConsumable(purchase: Purchase): Boolean =
        purchase.products.firstOrNull()?.isInAppConsumable() == true

    fun isNonConsumable(purchase: Purchase): Boolean =
        purchase.products.firstOrNull()?.isInAppNonConsumable() == true

    /**
     * [records] pairs each purchase token the server knows with whether that purchase is active.
     */
    fun isPendingAcknowledgement(purchase: Purchase, records: List<Pair<String, Boolean>>): Boolean =
        records.any { (purchaseToken, isActive) -> isActive && purchaseToken == purchase.purchaseToken }
}
