/*
 * Same fields as the consumable record, so only the subclass type separates the two in a when.
 */
package billing

import time.Timestamp

data class InAppNonConsumablePurchase(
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
