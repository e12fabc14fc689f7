/*
 * Sends a purchase record to the injected serializer for its concrete kind and returns that
 * serializer's map unchanged.
 */
package app.billing.serializer

import billing.PurchaseRecord
import billing.InAppConsumablePurchase
import billing.InAppNonConsumablePurchase
import billing.SubscriptionPurchase

class PurchaseSerializer(
    private val consumablePurchaseSerializer: InAppConsumablePurchaseSerializer,
    private val nonConsumablePurchaseSerializer: InAppNonConsumablePurchaseSerializer,
    private val subscriptionPurchaseSerializer: SubscriptionPurchaseSerializer,
) {

    fun serialize(purchase: PurchaseRecord): Map<String, Any?> {
        // This when has no else branch, so it compiles only while every PurchaseRecord subtype is
        // covered, and adding a subtype forces a new branch here.
        return when (purchase) {
            is InAppConsumablePurchase ->
                consumablePurchaseSerializer.serialize(purchase)

            is InAppNonConsumablePurchase ->
                nonConsumablePurchaseSerializer.serialize(purchase)

            is SubscriptionPurchase ->
                subscriptionPurchaseSerializer.serialize(purchase)
        }
    }

}
