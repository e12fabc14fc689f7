// Stands for Play Core's com.google.android.play.core.tasks.RuntimeExecutionException: getResult() of a failed Task.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
  public RuntimeExecutionException(Throwable cause) {
    super(cause);
  }
}
