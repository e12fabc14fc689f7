/*
 * Flattens a consumable in-app purchase into a string-keyed map, which PurchaseSerializer uses
 * when a record is consumable.
 */
package app.billing.serializer

import billing.InAppConsumablePurchase

class InAppConsumablePurchaseSerializer {

    fun serialize(purchase: InAppConsumablePurchase): Map<String, Any?> {
        // Dates become the string form of their wrapped value, mapOf keeps this key order, and
        // null fields stay in the map as entries.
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
