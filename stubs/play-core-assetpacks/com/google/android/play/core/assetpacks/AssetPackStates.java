// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackStates: the states of the packs of one request, by name.
package com.google.android.play.core.assetpacks;

import androidx.annotation.NonNull;
import java.util.Collections;
import java.util.Map;

public class AssetPackStates {
  private final Map<String, AssetPackState> packStates;

  AssetPackStates(Map<String, AssetPackState> packStates) {
    this.packStates = Collections.unmodifiableMap(packStates);
  }

  @NonNull
  public Map<String, AssetPackState> packStates() {
    return packStates;
  }
}
