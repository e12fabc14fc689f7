/*
 * Flattens a non-consumable in-app purchase into a map with the same keys and conversions as the
 * consumable serializer, so readers can treat both alike.
 */
package app.billing.serializer

import billing.InAppNonConsumablePurchase

class InAppNonConsumablePurchaseSerializer {

    fun serialize(purchase: InAppNonConsumablePurchase): Map<String, Any?> {
        // The content keys use camelCase while the others use snake_case, so readers must match
        // these exact spellings.
        return mapOf(
            "product_id" to purchase.productId,
            "order_id" to purchase.orderId,
            "purchase_token" to purchase.purchaseToken,
            "product_type" to purchase.productType,
            "store_type" to purchase.storeType,
            "is_active" to purchase.isActive,
            "purchase_date" to purchase.createdDate.value.toString(),
            "updated_date" to purchase.updatedDate.value.toString(),
            "contentId" to purchase.contentId,
            "contentType" to purchase.contentType,
        )
    }

}
