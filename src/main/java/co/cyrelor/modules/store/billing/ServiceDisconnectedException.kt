/*
 * Reports a lost billing service connection as a BillingException with response code -1 and a
 * fixed debug message.
 */
package co.cyrelor.modules.store.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

class ServiceDisconnectedException :
    BillingException(
        BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            .setDebugMessage("Service connection is disconnected.")
            .build(),
    )
