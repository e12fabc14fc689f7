// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackManagerFactory: gives the app's asset pack manager.
package com.google.android.play.core.assetpacks;

import android.content.Context;
import androidx.annotation.NonNull;

public final class AssetPackManagerFactory {
  private AssetPackManagerFactory() {}

  @NonNull
  public static AssetPackManager getInstance(@NonNull Context context) {
    return new LocalAssetPackManager(context.getApplicationContext());
  }
}
