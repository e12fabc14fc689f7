// Stands for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient: a per-install advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.UUID;

/** The id is a random UUID made on first request and kept in the app's preferences. */
public class AdvertisingIdClient {
  private static final String PREFS = "advertising_id";
  private static final String KEY_ID = "id";

  private AdvertisingIdClient() {}

  @NonNull
  public static Info getAdvertisingIdInfo(@NonNull Context context) {
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    synchronized (AdvertisingIdClient.class) {
      String id = prefs.getString(KEY_ID, null);
      if (id == null) {
        id = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_ID, id).commit();
      }
      return new Info(id);
    }
  }

  public static final class Info {
    private final String id;

    public Info(@Nullable String id) {
      this.id = id;
    }

    @Nullable
    public String getId() {
      return id;
    }
  }
}
