/*
 * Decodes the server's purchase-list reply into two nullable lists: subscriptions under
 * "purchases" and non-consumable items under "purchase_items".
 */
package server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import store.model.RemoteInAppNonConsumablePurchase
import store.model.RemoteSubscriptionPurchase

@Serializable
@SerialName("com.example.modules.store.server.PurchaseInfoListResponse")
data class PurchaseInfoListResponse(
    @SerialName("purchases")
    val subscriptionPurchases: List<RemoteSubscriptionPurchase>?,
    @SerialName("purchase_items")
    val inAppNonConsumablePurchases: List<RemoteInAppNonConsumablePurchase>?
) {
    companion object
}
