/*
 * Maps a Play Billing Purchase into the app's consumable record. It marks the record consumable
 * and from the Google store, makes it active only in the PURCHASED state, and uses purchaseTime
 * for both dates.
 */
package app.billing

import time.Timestamp
import billing.ConsumabilityType
import billing.InAppConsumablePurchase
import billing.ProductCategory
import billing.StoreProvider
import com.android.billingclient.api.Purchase

class ConsumablePurchaseMapper {

    fun toConsumablePurchase(purchase: Purchase, contentType: ProductCategory): InAppConsumablePurchase {
        // Only the first product id is mapped, so the list must not be empty. The content id is
        // the text after the prefix, or else the last dot segment: the prefix plus 'gems.50' gives
        // 'gems.50', and 'x.y.gems' gives 'gems'.
        return purchase.products[0].let { productId ->
            val contentId = productId.substringAfter("app.cyrelor.c.", productId.split(".").last())

            InAppConsumablePurchase(
                productId = productId,
                orderId = purchase.orderId,
                purchaseToken = purchase.purchaseToken,
                productType = ConsumabilityType.CONSUMABLE.value,
                storeType = StoreProvider.GOOGLE.value,
                isActive = purchase.purchaseState == Purchase.PurchaseState.PURCHASED,
                createdDate = Timestamp.fromTimestamp(purchase.purchaseTime),
                updatedDate = Timestamp.fromTimestamp(purchase.purchaseTime),
                contentId = contentId,
                contentType = contentType.value
            )
        }
    }
}
