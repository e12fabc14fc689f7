// Stands for Google Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener: the answer to acknowledgePurchase.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {
  void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
