// Stands for React Native's com.facebook.react.bridge.PromiseImpl: a Promise that settles once through two callbacks.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The first resolve or reject wins; later ones are dropped. resolve invokes the resolve callback
 * with the value; reject invokes the reject callback with a map {code, message[, userInfo]}.
 */
public class PromiseImpl implements Promise {
  private static final String DEFAULT_ERROR = "EUNSPECIFIED";
  private static final String ERROR_DEFAULT_MESSAGE = "Error not specified.";

  private @Nullable Callback mResolve;
  private @Nullable Callback mReject;

  public PromiseImpl(@Nullable Callback resolve, @Nullable Callback reject) {
    mResolve = resolve;
    mReject = reject;
  }

  @Override
  public synchronized void resolve(@Nullable Object value) {
    Callback resolve = mResolve;
    mResolve = null;
    mReject = null;
    if (resolve != null) {
      resolve.invoke(value);
    }
  }

  @Override
  public void reject(@NonNull String code, @Nullable String message) {
    settleRejected(code, message, null, null);
  }

  @Override
  public void reject(@NonNull String code, @Nullable Throwable throwable) {
    settleRejected(code, null, throwable, null);
  }

  @Override
  public void reject(@NonNull Throwable throwable) {
    settleRejected(null, null, throwable, null);
  }

  @Override
  public void reject(@NonNull String code, @NonNull WritableMap userInfo) {
    settleRejected(code, null, null, userInfo);
  }

  private synchronized void settleRejected(
      @Nullable String code,
      @Nullable String message,
      @Nullable Throwable throwable,
      @Nullable WritableMap userInfo) {
    Callback reject = mReject;
    mResolve = null;
    mReject = null;
    if (reject == null) {
      return;
    }
    WritableNativeMap error = new WritableNativeMap();
    error.putString("code", code != null ? code : DEFAULT_ERROR);
    if (message == null && throwable != null) {
      message = throwable.getMessage();
    }
    error.putString("message", message != null ? message : ERROR_DEFAULT_MESSAGE);
    if (userInfo != null) {
      error.putMap("userInfo", userInfo);
    }
    reject.invoke(error);
  }
}
