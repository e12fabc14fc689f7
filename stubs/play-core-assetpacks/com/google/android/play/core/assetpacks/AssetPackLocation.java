// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackLocation: where a delivered pack is stored.
package com.google.android.play.core.assetpacks;

import androidx.annotation.Nullable;

public class AssetPackLocation {
  private final String assetsPath;

  AssetPackLocation(String assetsPath) {
    this.assetsPath = assetsPath;
  }

  /** The pack's assets folder. */
  @Nullable
  public String assetsPath() {
    return assetsPath;
  }
}
