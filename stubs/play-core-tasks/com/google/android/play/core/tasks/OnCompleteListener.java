// Stands for Play Core's com.google.android.play.core.tasks.OnCompleteListener: called by a Task on the main looper.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
  void onComplete(Task<ResultT> task);
}
