// Stands for React Native's com.facebook.react.bridge.NativeModule: a native module JavaScript reaches by its name.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;

public interface NativeModule {
  @NonNull
  String getName();
}
