// Stands for Google Play Billing's com.android.billingclient.api.Purchase: a purchase, read from its JSON with the store's keys, and its signature.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  private final String originalJson;
  private final String signature;
  private final JSONObject parsedJson;

  public Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
    this.parsedJson = new JSONObject(jsonPurchaseInfo);
  }

  /**
   * This stub defines only PURCHASED and PENDING, while the library's PurchaseState also has
   * UNSPECIFIED_STATE (0); getPurchaseState here returns one of these two values.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface PurchaseState {
    int PURCHASED = 1;
    int PENDING = 2;
  }

  @NonNull
  public String getOriginalJson() {
    return originalJson;
  }

  @NonNull
  public String getSignature() {
    return signature;
  }

  @NonNull
  public String getOrderId() {
    return parsedJson.optString("orderId");
  }

  @NonNull
  public List<String> getProducts() {
    List<String> products = new ArrayList<>();
    JSONArray productIds = parsedJson.optJSONArray("productIds");
    if (productIds != null) {
      for (int i = 0; i < productIds.length(); i++) {
        products.add(productIds.optString(i));
      }
    } else if (parsedJson.has("productId")) {
      products.add(parsedJson.optString("productId"));
    }
    return products;
  }

  public long getPurchaseTime() {
    return parsedJson.optLong("purchaseTime");
  }

  @NonNull
  public String getPurchaseToken() {
    return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
  }

  @PurchaseState
  public int getPurchaseState() {
    // The store writes 4 for a pending purchase in the JSON.
    return parsedJson.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
  }

  public boolean isAcknowledged() {
    return parsedJson.optBoolean("acknowledged", true);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Purchase
        && originalJson.equals(((Purchase) o).originalJson)
        && signature.equals(((Purchase) o).signature);
  }

  @Override
  public int hashCode() {
    return originalJson.hashCode();
  }

  @Override
  public String toString() {
    return "Purchase. Json: " + originalJson;
  }
}
