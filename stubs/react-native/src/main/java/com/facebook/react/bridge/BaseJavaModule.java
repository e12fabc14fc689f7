// Stands for React Native's com.facebook.react.bridge.BaseJavaModule: base of Java modules, with their constants.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  /** Constants the module exports to JavaScript; none by default. */
  public @Nullable Map<String, Object> getConstants() {
    return null;
  }
}
