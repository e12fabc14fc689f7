// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackStateUpdateListener: hears pack state updates on the main looper.
package com.google.android.play.core.assetpacks;

import androidx.annotation.NonNull;

public interface AssetPackStateUpdateListener {
  void onStateUpdate(@NonNull AssetPackState state);
}
