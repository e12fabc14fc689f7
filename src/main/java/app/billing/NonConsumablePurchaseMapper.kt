/*
 * Converts non-consumable purchases between a Play Billing Purchase, the app's
 * InAppNonConsumablePurchase and the remote store model. Purchases come in through
 * toNonConsumablePurchase, go out as remote models through toPurchaseModel, and come back through
 * toDataModel. A round trip keeps every shared field except productType: toPurchaseModel does not
 * pass it on, and toDataModel always sets it to NON_CONSUMABLE.
 */
package app.billing

import time.Timestamp
import billing.ConsumabilityType
import billing.InAppNonConsumablePurchase
import billing.ProductBrand
import billing.StoreProvider
import com.android.billingclient.api.Purchase
import store.model.RemoteInAppNonConsumablePurchase

class NonConsumablePurchaseMapper {

    /**
     * The date fields are renamed on the way out, from createdDate and updatedDate to dateCreated
     * and dateUpdated.
     */
    fun toPurchaseModel(inAppNonConsumablePurchase: InAppNonConsumablePurchase): RemoteInAppNonConsumablePurchase {
        return RemoteInAppNonConsumablePurchase(
            productId = inAppNonConsumablePurchase.productId,
            orderId = inAppNonConsumablePurchase.orderId,
            purchaseToken = inAppNonConsumablePurchase.purchaseToken,
            storeType = inAppNonConsumablePurchase.storeType,
            isActive = inAppNonConsumablePurchase.isActive,
            dateCreated = inAppNonConsumablePurchase.createdDate,
            dateUpdated = inAppNonConsumablePurchase.updatedDate,
            contentId = inAppNonConsumablePurchase.contentId,
            contentType = inAppNonConsumablePurchase.contentType,
        )
    }

    /**
     * Both dates come from purchaseTime, so a newly mapped purchase has equal created and updated
     * dates. It is active only in the PURCHASED state.
     */
    fun toNonConsumablePurchase(purchase: Purchase, contentType: ProductBrand): InAppNonConsumablePurchase {
        return purchase.products[0].let { productId ->
            val contentId = productId.substringAfter("app.cyrelor.nc.", productId.split(".").last())

            InAppNonConsumablePurchase(
                productId = productId,
                orderId = purchase.orderId,
                purchaseToken = purchase.purchaseToken,
                productType = ConsumabilityType.NON_CONSUMABLE.value,
                storeType = StoreProvider.GOOGLE.value,
                isActive = purchase.purchaseState == Purchase.PurchaseState.PURCHASED,
                createdDate = Timestamp.fromTimestamp(purchase.purchaseTime),
                updatedDate = Timestamp.fromTimestamp(purchase.purchaseTime),
                contentId = contentId,
                contentType = contentType.value
            )
        }
    }

    /**
     * storeType is kept from the remote record rather than forced to Google, as it is for new Play
     * purchases.
     */
    fun toDataModel(inAppNonConsumablePurchase: RemoteInAppNonConsumablePurchase): InAppNonConsumablePurchase {
        return InAppNonConsumablePurchase(
            productId = inAppNonConsumablePurchase.productId,
            orderId = inAppNonConsumablePurchase.orderId,
            purchaseToken = inAppNonConsumablePurchase.purchaseToken,
            productType = ConsumabilityType.NON_CONSUMABLE.value,
            storeType = inAppNonConsumablePurchase.storeType,
            isActive = inAppNonConsumablePurchase.isActive,
            createdDate = inAppNonConsumablePurchase.dateCreated,
            updatedDate = inAppNonConsumablePurchase.dateUpdated,
            contentId = inAppNonConsumablePurchase.contentId,
            contentType = inAppNonConsumablePurchase.contentType
        )
    }
}
