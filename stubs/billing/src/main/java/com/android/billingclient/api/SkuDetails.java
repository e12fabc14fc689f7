// Stands for Google Play Billing's com.android.billingclient.api.SkuDetails: a product's details, read from its JSON with the store's keys.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final String originalJson;
  private final JSONObject parsedJson;

  public SkuDetails(@NonNull String jsonSkuDetails) throws JSONException {
    this.originalJson = jsonSkuDetails;
    this.parsedJson = new JSONObject(jsonSkuDetails);
    if (parsedJson.optString("productId").isEmpty()) {
      throw new IllegalArgumentException("SKU cannot be empty.");
    }
    if (parsedJson.optString("type").isEmpty()) {
      throw new IllegalArgumentException("SkuType cannot be empty.");
    }
  }

  @NonNull
  public String getOriginalJson() {
    return originalJson;
  }

  @NonNull
  public String getSku() {
    return parsedJson.optString("productId");
  }

  @NonNull
  public String getType() {
    return parsedJson.optString("type");
  }

  @NonNull
  public String getTitle() {
    return parsedJson.optString("title");
  }

  @NonNull
  public String getDescription() {
    return parsedJson.optString("description");
  }

  @NonNull
  public String getPrice() {
    return parsedJson.optString("price");
  }

  public long getPriceAmountMicros() {
    return parsedJson.optLong("price_amount_micros");
  }

  @NonNull
  public String getPriceCurrencyCode() {
    return parsedJson.optString("price_currency_code");
  }

  @NonNull
  public String getSubscriptionPeriod() {
    return parsedJson.optString("subscriptionPeriod");
  }

  @NonNull
  public String getIntroductoryPrice() {
    return parsedJson.optString("introductoryPrice");
  }

  public long getIntroductoryPriceAmountMicros() {
    return parsedJson.optLong("introductoryPriceAmountMicros");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SkuDetails && originalJson.equals(((SkuDetails) o).originalJson);
  }

  @Override
  public int hashCode() {
    return originalJson.hashCode();
  }

  @Override
  public String toString() {
    return "SkuDetails: " + originalJson;
  }
}
