// Stands for Google Play Billing's com.android.billingclient.api.BillingClientStateListener: the answer to startConnection.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {
  void onBillingSetupFinished(@NonNull BillingResult billingResult);
  void onBillingServiceDisconnected();
}
