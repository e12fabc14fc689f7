// Stands for Play Core's in-app review service: every request is granted and every launched flow completes.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import androidx.annotation.NonNull;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

/** The flow is "shown" by a log line naming the app and the activity it covers; no dialog is drawn. */
final class LocalReviewManager implements ReviewManager {
  private static final String TAG = "ReviewManager";
  private final Context context;

  LocalReviewManager(Context context) {
    this.context = context;
  }

  @NonNull
  @Override
  public Task<ReviewInfo> requestReviewFlow() {
    return Tasks.forResult(new ReviewInfo(context.getPackageName()));
  }

  @NonNull
  @Override
  public Task<Void> launchReviewFlow(@NonNull Activity activity, @NonNull ReviewInfo reviewInfo) {
    Log.i(TAG, "Review flow completed for " + reviewInfo.packageName + " over " + activity.getClass().getName());
    return Tasks.forResult(null);
  }
}
