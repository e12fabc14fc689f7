// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackLocation: where a delivered pack is stored.
package com.google.android.play.core.assetpacks;

import androidx.annotation.Nullable;

public class AssetPackLocation {
  private final String path;
  private final String assetsPath;

  AssetPackLocation(String path, String assetsPath) {
    this.path = path;
    this.assetsPath = assetsPath;
  }

  /** The pack's folder. */
  @Nullable
  public String path() {
    return path;
  }

  /** The pack's assets folder. */
  @Nullable
  public String assetsPath() {
    return assetsPath;
  }
}
