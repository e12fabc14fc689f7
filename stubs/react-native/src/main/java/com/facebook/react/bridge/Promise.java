// Stands for React Native's com.facebook.react.bridge.Promise: the answer a native method gives a JavaScript promise.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Promise {
  void resolve(@Nullable Object value);

  void reject(@NonNull String code, @Nullable String message);

  void reject(@NonNull String code, @Nullable Throwable throwable);

  void reject(@NonNull Throwable throwable);

  void reject(@NonNull String code, @NonNull WritableMap userInfo);
}
