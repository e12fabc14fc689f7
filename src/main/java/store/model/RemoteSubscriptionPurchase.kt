/*
 * Holds one subscription purchase record of the server: product, order, term and trial, store,
 * status, renewal and activity, and its created, updated and expiry dates.
 */
package store.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import serializer.InstantSerializer
import time.Timestamp

@Serializable
@SerialName("co.cyrelor.modules.store.data.model.RemoteSubscriptionPurchase")
data class RemoteSubscriptionPurchase(
    @SerialName("product_id") val productId: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("purchase_token") val purchaseToken: String,
    @SerialName("product_type") val productType: String,
    @SerialName("product_term") val productTerm: String?,
    @SerialName("product_trial") val productTrial: String?,
    @SerialName("store_type") val storeType: String,
    @SerialName("status") val status: String,
    @SerialName("is_auto_renewing") val isAutoRenewing: Boolean,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("created_dt") @Serializable(with = InstantSerializer::class) val dateCreated: Timestamp,
    @SerialName("updated_dt") @Serializable(with = InstantSerializer::class) val dateUpdated: Timestamp,
    @SerialName("expire_dt") @Serializable(with = InstantSerializer::class) val dateExpire: Timestamp
)
