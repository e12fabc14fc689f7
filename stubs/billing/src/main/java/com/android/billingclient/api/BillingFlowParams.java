// Stands for Google Play Billing's com.android.billingclient.api.BillingFlowParams: the product a purchase flow buys (the subscription it replaces is taken but not kept: no flow reads it).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public class BillingFlowParams {
  private final SkuDetails skuDetails;

  private BillingFlowParams(SkuDetails skuDetails) {
    this.skuDetails = skuDetails;
  }

  @NonNull
  public SkuDetails getSkuDetails() {
    return skuDetails;
  }

  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private SkuDetails skuDetails;

    private Builder() {}

    @NonNull
    public Builder setSkuDetails(@NonNull SkuDetails skuDetails) {
      this.skuDetails = skuDetails;
      return this;
    }

    @NonNull
    public Builder setSubscriptionUpdateParams(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
      return this;
    }

    @NonNull
    public BillingFlowParams build() {
      if (skuDetails == null) {
        throw new IllegalArgumentException("SkuDetails must be set");
      }
      return new BillingFlowParams(skuDetails);
    }
  }

  public static class SubscriptionUpdateParams {
    private SubscriptionUpdateParams() {}

    @NonNull
    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String oldPurchaseToken;

      private Builder() {}

      @NonNull
      public Builder setOldPurchaseToken(@NonNull String purchaseToken) {
        this.oldPurchaseToken = purchaseToken;
        return this;
      }

      /**
       * The mode is ignored here, where the real builder keeps it for the subscription change.
       */
      @NonNull
      public Builder setReplaceProrationMode(int replaceProrationMode) {
        return this;
      }

      @NonNull
      public SubscriptionUpdateParams build() {
        if (oldPurchaseToken == null) {
          throw new IllegalArgumentException("Old purchase token must be set");
        }
        return new SubscriptionUpdateParams();
      }
    }
  }
}
