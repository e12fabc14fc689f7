/*
 * Reports a lost billing service connection as a BillingException with response code -1 and a
 * fixed debug message.
 */
package co.cyrelor.modules.store.billing

import com.android.billingclient.api.BillingResult

class ServiceDisconnectedException :
    BillingException(
        BillingResult.newBuilder()
            .setResponseCode(-1)
            .setDebugMessage("Service connection is disconnected.")
            .build(),
    )
