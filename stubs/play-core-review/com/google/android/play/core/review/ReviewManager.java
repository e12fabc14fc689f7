// Stands for Play Core's com.google.android.play.core.review.ReviewManager: the in-app review flow.
package com.google.android.play.core.review;

import android.app.Activity;
import androidx.annotation.NonNull;
import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
  @NonNull
  Task<ReviewInfo> requestReviewFlow();

  @NonNull
  Task<Void> launchReviewFlow(@NonNull Activity activity, @NonNull ReviewInfo reviewInfo);
}
