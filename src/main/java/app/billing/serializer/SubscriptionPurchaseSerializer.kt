/*
 * Flattens a subscription purchase into a map that adds term, trial, renewal and expiry fields to
 * the shared purchase keys.
 */
package app.billing.serializer

import billing.OfferPhase
import billing.SubscriptionPurchase

class SubscriptionPurchaseSerializer {

    fun serialize(purchase: SubscriptionPurchase): Map<String, Any?> {
        // is_trial and is_in_retry_period compare status with OfferPhase values: a status equal to
        // OfferPhase.GRACE.value sets is_in_retry_period true, a status matching neither leaves
        // both false, and status itself is still sent as is.
        return mapOf(
            "product_id" to purchase.productId,
            "order_id" to purchase.orderId,
            "purchase_token" to purchase.purchaseToken,
            "product_type" to purchase.productType,
            "product_term" to purchase.productTerm,
            "product_trial" to purchase.productTrial,
            "store_type" to purchase.storeType,
            "status" to purchase.status,
            "is_trial" to (purchase.status == OfferPhase.TRIAL.value),
            "is_in_retry_period" to (purchase.status == OfferPhase.GRACE.value),
            "is_active" to purchase.isActive,
            "is_renewal" to purchase.isAutoRenewing,
            "purchase_date" to purchase.dateCreated.value.toString(),
            "updated_date" to purchase.dateUpdated.value.toString(),
            "expires_date" to purchase.dateExpire.value.toString(),
        )
    }

}
