// Stands for Google Play Billing's com.android.billingclient.api.PurchasesResponseListener: the answer to queryPurchasesAsync.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import java.util.List;

public interface PurchasesResponseListener {
  void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
