// Stands for Play Core's com.google.android.play.core.tasks.OnSuccessListener: called by a Task on the main looper.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
  void onSuccess(ResultT result);
}
