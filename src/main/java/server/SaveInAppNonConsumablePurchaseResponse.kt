/*
 * Decodes the server's reply to a saved non-consumable purchase, whose one required
 * "purchase_item" entry carries the stored purchase back.
 */
package server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import store.model.RemoteInAppNonConsumablePurchase

@Serializable
@SerialName("com.example.modules.store.server.SaveInAppNonConsumablePurchaseResponse")
data class SaveInAppNonConsumablePurchaseResponse(
    @SerialName("purchase_item")
    val inAppNonConsumablePurchase: RemoteInAppNonConsumablePurchase
) {
    companion object
}
