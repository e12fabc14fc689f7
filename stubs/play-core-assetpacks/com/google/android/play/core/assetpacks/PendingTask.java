// A helper of the asset-pack stand-in (no Play Core class): a Task that completes later (here: with the user's answer to a dialog); it never fails.
package com.google.android.play.core.assetpacks;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import java.util.ArrayList;
import java.util.List;

/** Listeners added before or after completion run once, on the main looper. */
final class PendingTask<ResultT> extends Task<ResultT> {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Runnable> waiting = new ArrayList<>();
  private boolean complete;
  private @Nullable ResultT result;

  synchronized void complete(ResultT value) {
    if (complete) {
      return;
    }
    complete = true;
    result = value;
    for (Runnable runnable : waiting) {
      main.post(runnable);
    }
    waiting.clear();
  }

  private synchronized void whenComplete(Runnable runnable) {
    if (complete) {
      main.post(runnable);
    } else {
      waiting.add(runnable);
    }
  }

  @Override
  public synchronized boolean isSuccessful() {
    return complete;
  }

  @Override
  public synchronized ResultT getResult() {
    if (!complete) {
      throw new IllegalStateException("Task is not yet complete");
    }
    return result;
  }

  @Nullable
  @Override
  public Exception getException() {
    return null;
  }

  @NonNull
  @Override
  public Task<ResultT> addOnSuccessListener(@NonNull OnSuccessListener<? super ResultT> listener) {
    whenComplete(() -> listener.onSuccess(getResult()));
    return this;
  }

  @NonNull
  @Override
  public Task<ResultT> addOnFailureListener(@NonNull OnFailureListener listener) {
    // The listener is not kept, because complete() only ever records a result, so it could never
    // be called.
    return this;
  }

  @NonNull
  @Override
  public Task<ResultT> addOnCompleteListener(@NonNull OnCompleteListener<ResultT> listener) {
    whenComplete(() -> listener.onComplete(this));
    return this;
  }
}
