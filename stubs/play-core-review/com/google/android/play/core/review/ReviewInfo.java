// Stands for Play Core's com.google.android.play.core.review.ReviewInfo: the handle of one granted review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
  final String packageName;

  ReviewInfo(String packageName) {
    this.packageName = packageName;
  }
}
