// Stands for Google Play Billing's com.android.billingclient.api.BillingClient (5.x): connects at once, answers product details from the catalogue file stubs/billing/catalogue.json, answers every purchase flow unpaid unless code among the tests sets another answer (through src/test's com.android.billingclient.api.PaidBilling), and lists, acknowledges and consumes the purchases its flows were paid with.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;

public class BillingClient {

  @Retention(RetentionPolicy.SOURCE)
  public @interface SkuType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  @Retention(RetentionPolicy.SOURCE)
  public @interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int ERROR = 6;
    int ITEM_NOT_OWNED = 8;
  }

  /** How the user answers a launched purchase flow: the purchases paid for, or null when nothing is paid. */
  public interface PurchaseFlow {
    @Nullable
    List<Purchase> answer(@NonNull Activity activity, @NonNull BillingFlowParams params);
  }

  /** The user pays for nothing: the flow ends as a cancelled purchase. */
  static final PurchaseFlow UNPAID = (activity, params) -> null;

  /** Every flow is answered by this; package-private, so only PaidBilling (among the tests) sets it. */
  static volatile PurchaseFlow purchaseFlow = UNPAID;

  private final PurchasesUpdatedListener listener;
  private final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private volatile boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  @NonNull
  public static Builder newBuilder(@NonNull Context context) {
    return new Builder(context);
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Ready at once, answered on the caller's thread; the real client binds to Play's service and
   * answers later, and this one never calls onBillingServiceDisconnected.
   */
  public void startConnection(@NonNull BillingClientStateListener listener) {
    ready = true;
    listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
  }

  public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
    if (!ready) {
      listener.onSkuDetailsResponse(disconnected(), null);
      return;
    }
    List<SkuDetails> details = new ArrayList<>();
    try {
      for (SkuDetails product : readCatalogue()) {
        if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
          details.add(product);
        }
      }
    } catch (IOException | JSONException e) {
      listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, "Catalogue unreadable: " + e.getMessage()), null);
      return;
    }
    listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
  }

  /**
   * Lists only unconsumed purchases from this instance's own flows whose product the catalogue
   * gives the asked type, where the real client lists the account's purchases.
   */
  public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
    if (!ready) {
      listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList());
      return;
    }
    List<Purchase> purchases = new ArrayList<>();
    try {
      List<SkuDetails> catalogue = readCatalogue();
      for (Purchase purchase : ownedPurchases) {
        for (SkuDetails product : catalogue) {
          if (purchase.getProducts().contains(product.getSku()) && product.getType().equals(skuType)) {
            purchases.add(purchase);
            break;
          }
        }
      }
    } catch (IOException | JSONException e) {
      listener.onQueryPurchasesResponse(result(BillingResponseCode.ERROR, "Catalogue unreadable: " + e.getMessage()), Collections.emptyList());
      return;
    }
    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
  }

  @NonNull
  public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
    if (!ready) {
      return disconnected();
    }
    // The store's screen answers later, on the main thread, through the purchases listener.
    mainHandler.post(() -> {
      // The answer's purchases are owned without checking the params' product (a repeated token
      // replaces the earlier one); an empty list still ends with OK.
      List<Purchase> paid = purchaseFlow.answer(activity, params);
      if (paid == null) {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
        return;
      }
      for (Purchase purchase : paid) {
        replaceOwned(purchase.getPurchaseToken(), purchase);
      }
      listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), paid);
    });
    return result(BillingResponseCode.OK, "");
  }

  /**
   * Answers OK at once without marking the purchase, so isAcknowledged keeps the JSON's value,
   * unlike the real store.
   */
  public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener) {
    if (!ready) {
      listener.onAcknowledgePurchaseResponse(disconnected());
      return;
    }
    Purchase owned = findOwned(params.getPurchaseToken());
    if (owned == null) {
      listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned."));
      return;
    }
    listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
  }

  public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
    if (!ready) {
      listener.onConsumeResponse(disconnected(), params.getPurchaseToken());
      return;
    }
    Purchase owned = findOwned(params.getPurchaseToken());
    if (owned == null) {
      listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned."), params.getPurchaseToken());
      return;
    }
    ownedPurchases.remove(owned);
    listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
  }

  private Purchase findOwned(String purchaseToken) {
    for (Purchase purchase : ownedPurchases) {
      if (purchase.getPurchaseToken().equals(purchaseToken)) {
        return purchase;
      }
    }
    return null;
  }

  private void replaceOwned(String purchaseToken, Purchase purchase) {
    Purchase old = findOwned(purchaseToken);
    if (old != null) {
      ownedPurchases.remove(old);
    }
    ownedPurchases.add(purchase);
  }

  /** The products on sale: a JSON array of product details as the store writes them. */
  private static List<SkuDetails> readCatalogue() throws IOException, JSONException {
    // Read anew on each query; the property can redirect it, and the default path is relative to
    // the working directory.
    String path = System.getProperty("cyrelor.billing.catalogue", "stubs/billing/catalogue.json");
    JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    List<SkuDetails> products = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      products.add(new SkuDetails(array.getJSONObject(i).toString()));
    }
    return products;
  }

  private static BillingResult disconnected() {
    return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
  }

  private static BillingResult result(int responseCode, String debugMessage) {
    return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
  }

  public static final class Builder {
    private final Context context;
    private PurchasesUpdatedListener listener;
    private boolean pendingPurchasesEnabled;

    private Builder(Context context) {
      this.context = context;
    }

    @NonNull
    public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    @NonNull
    public Builder enablePendingPurchases() {
      this.pendingPurchasesEnabled = true;
      return this;
    }

    @NonNull
    public BillingClient build() {
      if (context == null) {
        throw new IllegalArgumentException("Please provide a valid Context.");
      }
      if (listener == null) {
        throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      }
      if (!pendingPurchasesEnabled) {
        throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
      }
      return new BillingClient(listener);
    }
  }
}
