/*
 * Holds one consumable in-app purchase record with product, order, store and content fields,
 * serialized with kotlinx.serialization.
 */
package store.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import serializer.InstantSerializer
import time.Timestamp

/**
 * The class-level SerialName is the name written for this subclass when it is encoded as a
 * RemoteInAppStorePurchase. Each property maps to a snake_case key, and both timestamps go through
 * InstantSerializer.
 */
@Serializable
@SerialName("co.cyrelor.modules.store.data.model.RemoteInAppConsumablePurchase")
data class RemoteInAppConsumablePurchase(
    @SerialName("product_id") override val productId: String,
    @SerialName("order_id") override val orderId: String,
    @SerialName("purchase_token") override val purchaseToken: String,
    @SerialName("product_type") val productType: String,
    @SerialName("store_type") override val storeType: String,
    @SerialName("is_active") override val isActive: Boolean,
    @SerialName("created_dt") @Serializable(with = InstantSerializer::class) override val dateCreated: Timestamp,
    @SerialName("updated_dt") @Serializable(with = InstantSerializer::class) override val dateUpdated: Timestamp,
    @SerialName("content_id") val contentId: String,
    @SerialName("content_type") val contentType: String
) : RemoteInAppStorePurchase()
