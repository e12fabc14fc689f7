// Stands for Google Play Billing's com.android.billingclient.api.BillingFlowParams: the product a purchase flow buys, and the subscription it replaces.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BillingFlowParams {
  private final SkuDetails skuDetails;
  private final SubscriptionUpdateParams subscriptionUpdateParams;

  private BillingFlowParams(SkuDetails skuDetails, SubscriptionUpdateParams subscriptionUpdateParams) {
    this.skuDetails = skuDetails;
    this.subscriptionUpdateParams = subscriptionUpdateParams;
  }

  @NonNull
  public SkuDetails getSkuDetails() {
    return skuDetails;
  }

  @Nullable
  public SubscriptionUpdateParams getSubscriptionUpdateParams() {
    return subscriptionUpdateParams;
  }

  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private SkuDetails skuDetails;
    private SubscriptionUpdateParams subscriptionUpdateParams;

    private Builder() {}

    @NonNull
    public Builder setSkuDetails(@NonNull SkuDetails skuDetails) {
      this.skuDetails = skuDetails;
      return this;
    }

    @NonNull
    public Builder setSubscriptionUpdateParams(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
      this.subscriptionUpdateParams = subscriptionUpdateParams;
      return this;
    }

    @NonNull
    public BillingFlowParams build() {
      if (skuDetails == null) {
        throw new IllegalArgumentException("SkuDetails must be set");
      }
      return new BillingFlowParams(skuDetails, subscriptionUpdateParams);
    }
  }

  public static class SubscriptionUpdateParams {
    private final String oldPurchaseToken;
    private final int replaceProrationMode;

    private SubscriptionUpdateParams(String oldPurchaseToken, int replaceProrationMode) {
      this.oldPurchaseToken = oldPurchaseToken;
      this.replaceProrationMode = replaceProrationMode;
    }

    @NonNull
    public String getOldPurchaseToken() {
      return oldPurchaseToken;
    }

    public int getReplaceProrationMode() {
      return replaceProrationMode;
    }

    @NonNull
    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String oldPurchaseToken;
      private int replaceProrationMode;

      private Builder() {}

      @NonNull
      public Builder setOldPurchaseToken(@NonNull String purchaseToken) {
        this.oldPurchaseToken = purchaseToken;
        return this;
      }

      @NonNull
      public Builder setReplaceProrationMode(int replaceProrationMode) {
        this.replaceProrationMode = replaceProrationMode;
        return this;
      }

      @NonNull
      public SubscriptionUpdateParams build() {
        if (oldPurchaseToken == null) {
          throw new IllegalArgumentException("Old purchase token must be set");
        }
        return new SubscriptionUpdateParams(oldPurchaseToken, replaceProrationMode);
      }
    }
  }
}
