// Stands for Play Core's com.google.android.play.core.tasks.Task: the result of an asynchronous Play Core call.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A task that is already complete, with either a result or an exception (made by {@link Tasks}).
 * Listeners added to it are called once, on the main looper, and each add returns the task.
 */
public abstract class Task<ResultT> {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  public abstract boolean isSuccessful();

  /** The result; throws {@link RuntimeExecutionException} when the task failed. */
  public abstract ResultT getResult();

  @Nullable
  public abstract Exception getException();

  @NonNull
  public Task<ResultT> addOnSuccessListener(@NonNull OnSuccessListener<? super ResultT> listener) {
    MAIN.post(() -> {
      if (isSuccessful()) listener.onSuccess(getResult());
    });
    return this;
  }

  @NonNull
  public Task<ResultT> addOnFailureListener(@NonNull OnFailureListener listener) {
    MAIN.post(() -> {
      if (!isSuccessful()) listener.onFailure(getException());
    });
    return this;
  }

  @NonNull
  public Task<ResultT> addOnCompleteListener(@NonNull OnCompleteListener<ResultT> listener) {
    MAIN.post(() -> listener.onComplete(this));
    return this;
  }
}
