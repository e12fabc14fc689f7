// Stands for Play Core's com.google.android.play.core.tasks.Tasks: makes the completed Tasks that the stand-ins return.
package com.google.android.play.core.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Tasks {
  private Tasks() {}

  /** A task that succeeded with {@code result}. */
  public static <ResultT> Task<ResultT> forResult(@Nullable ResultT result) {
    return new Completed<>(result, null);
  }

  /** A task that failed with {@code exception}. */
  public static <ResultT> Task<ResultT> forException(@NonNull Exception exception) {
    return new Completed<>(null, exception);
  }

  private static final class Completed<ResultT> extends Task<ResultT> {
    private final @Nullable ResultT result;
    private final @Nullable Exception exception;

    Completed(@Nullable ResultT result, @Nullable Exception exception) {
      this.result = result;
      this.exception = exception;
    }

    @Override
    public boolean isSuccessful() {
      return exception == null;
    }

    @Override
    public ResultT getResult() {
      if (exception != null) throw new RuntimeExecutionException(exception);
      return result;
    }

    @Override
    public @Nullable Exception getException() {
      return exception;
    }
  }
}
