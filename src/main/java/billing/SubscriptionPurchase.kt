/*
 * The app's record of one subscription purchase, as the server reports it.
 */
package billing

import time.Timestamp

data class SubscriptionPurchase(
    val productId: String,
    val orderId: String,
    override val purchaseToken: String,
    val productType: String,
    val productTerm: String?,
    val productTrial: String?,
    val storeType: String,
    val status: String,
    val isAutoRenewing: Boolean,
    override val isActive: Boolean,
    val dateCreated: Timestamp,
    val dateUpdated: Timestamp,
    val dateExpire: Timestamp,
) : PurchaseRecord()
