// Stands for AppsFlyer's com.appsflyer.AppsFlyerLib: the SDK's singleton, giving this install's AppsFlyer id (made once and kept in the app's preferences).
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import java.security.SecureRandom;

public class AppsFlyerLib {
  private static final AppsFlyerLib instance = new AppsFlyerLib();

  private AppsFlyerLib() {}

  public static AppsFlyerLib getInstance() {
    return instance;
  }

  /** The id is made on first use, as "<install time in ms>-<19 random digits>", and kept for the install. */
  public synchronized String getAppsFlyerUID(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    String uid = preferences.getString("AF_INSTALLATION", null);
    if (uid == null) {
      long random = new SecureRandom().nextLong() & Long.MAX_VALUE;
      uid = System.currentTimeMillis() + "-" + String.format("%019d", random);
      preferences.edit().putString("AF_INSTALLATION", uid).apply();
    }
    return uid;
  }
}
