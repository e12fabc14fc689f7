/*
 * The fields every in-app purchase record of the server has, whatever the kind of product.
 */
package store.model

import kotlinx.serialization.Serializable
import time.Timestamp

@Serializable
sealed class RemoteInAppStorePurchase {
    abstract val productId: String
    abstract val orderId: String
    abstract val purchaseToken: String
    abstract val storeType: String
    abstract val isActive: Boolean
    abstract val dateCreated: Timestamp
    abstract val dateUpdated: Timestamp
}
