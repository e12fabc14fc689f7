/*
 * Turns a remote subscription record into the app's SubscriptionPurchase by copying each field
 * under the same name. No value is derived, defaulted or checked, so both models must keep these
 * thirteen fields in step.
 */
package app.billing

import billing.SubscriptionPurchase
import store.model.RemoteSubscriptionPurchase

class SubscriptionPurchaseMapper {

    /**
     * Unlike the in-app mappers, productType is copied from the record instead of being set to a
     * constant.
     */
    fun toSubscription(dataSubscriptionPurchase: RemoteSubscriptionPurchase): SubscriptionPurchase {
        return SubscriptionPurchase(
            productId = dataSubscriptionPurchase.productId,
            orderId = dataSubscriptionPurchase.orderId,
            purchaseToken = dataSubscriptionPurchase.purchaseToken,
            productType = dataSubscriptionPurchase.productType,
            productTerm = dataSubscriptionPurchase.productTerm,
            productTrial = dataSubscriptionPurchase.productTrial,
            storeType = dataSubscriptionPurchase.storeType,
            status = dataSubscriptionPurchase.status,
            isAutoRenewing = dataSubscriptionPurchase.isAutoRenewing,
            isActive = dataSubscriptionPurchase.isActive,
            dateCreated = dataSubscriptionPurchase.dateCreated,
            dateUpdated = dataSubscriptionPurchase.dateUpdated,
            dateExpire = dataSubscriptionPurchase.dateExpire
        )
    }
}
