// Stands for Play Core's com.google.android.play.core.tasks.OnFailureListener: called by a Task on the main looper.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
