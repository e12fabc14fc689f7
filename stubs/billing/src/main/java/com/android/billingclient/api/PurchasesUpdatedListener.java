// Stands for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener: the purchases a purchase flow ends with.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
