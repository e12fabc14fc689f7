// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackManager: fetches asset packs and reports their state.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.play.core.tasks.Task;
import java.util.List;

public interface AssetPackManager {
  void registerListener(@NonNull AssetPackStateUpdateListener listener);

  void unregisterListener(@NonNull AssetPackStateUpdateListener listener);

  /** Starts delivering the packs; the task's states are those at the start, later ones go to the listeners. */
  @NonNull
  Task<AssetPackStates> fetch(@NonNull List<String> packNames);

  /** Where a delivered pack is, or null when it is not delivered. */
  @Nullable
  AssetPackLocation getPackLocation(@NonNull String packName);

  /** Asks the user to allow downloads over mobile data; completes with Activity.RESULT_OK or RESULT_CANCELED. */
  @NonNull
  Task<Integer> showCellularDataConfirmation(@NonNull Activity activity);
}
