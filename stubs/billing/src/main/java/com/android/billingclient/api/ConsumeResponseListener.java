// Stands for Google Play Billing's com.android.billingclient.api.ConsumeResponseListener: the answer to consumeAsync.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
  void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
