// Stands for Play Core's com.google.android.play.core.review.ReviewManagerFactory: makes the in-app review manager.
package com.google.android.play.core.review;

import android.content.Context;
import androidx.annotation.NonNull;

public class ReviewManagerFactory {
  private ReviewManagerFactory() {}

  @NonNull
  public static ReviewManager create(@NonNull Context context) {
    return new LocalReviewManager(context.getApplicationContext());
  }
}
