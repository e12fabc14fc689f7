/*
 * Holds one non-consumable in-app purchase record of the server, with product, order, store and
 * content fields, serialized with kotlinx.serialization.
 */
package store.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import serializer.InstantSerializer
import time.Timestamp

/**
 * The class-level SerialName is the discriminator value written when this record is serialized as
 * a RemoteInAppStorePurchase; the property names map the server's snake_case keys. Both dates go
 * through InstantSerializer, so milliseconds are dropped on writing and the record decodes only
 * when both date texts parse.
 */
@Serializable
@SerialName("co.cyrelor.modules.store.data.model.RemoteInAppNonConsumablePurchase")
data class RemoteInAppNonConsumablePurchase(
    @SerialName("product_id") override val productId: String,
    @SerialName("order_id") override val orderId: String,
    @SerialName("purchase_token") override val purchaseToken: String,
    @SerialName("store_type") override val storeType: String,
    @SerialName("is_active") override val isActive: Boolean,
    @SerialName("created_dt") @Serializable(with = InstantSerializer::class) override val dateCreated: Timestamp,
    @SerialName("updated_dt") @Serializable(with = InstantSerializer::class) override val dateUpdated: Timestamp,
    @SerialName("content_id") val contentId: String,
    @SerialName("content_type") val contentType: String
) : RemoteInAppStorePurchase()
