// Test-side only: the one way to make the billing stand-in answer purchase flows paid, its flow being package-private.
package com.android.billingclient.api;

public final class PaidBilling {
  private PaidBilling() {}

  /** Every purchase flow from now on is answered by {@code flow}. */
  public static void answerWith(BillingClient.PurchaseFlow flow) {
    BillingClient.purchaseFlow = flow;
  }

  /** Back to the stand-in's answer: nothing paid. */
  public static void unpaid() {
    BillingClient.purchaseFlow = BillingClient.UNPAID;
  }
}
