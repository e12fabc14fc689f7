/*
 * Holds one consumable in-app purchase; as a data class, equality and copy cover every field,
 * timestamps included.
 */
package billing

import time.Timestamp

data class InAppConsumablePurchase(
    val productId: String,
    val orderId: String,
    override val purchaseToken: String,
    val productType: String,
    val storeType: String,
    override val isActive: Boolean,
    val createdDate: Timestamp,
    val updatedDate: Timestamp,
    val contentId: String,
    val contentType: String,
) : PurchaseRecord()
