// Stands for React Native's com.facebook.react.modules.core.DeviceEventManagerModule: home of the device event emitter.
package com.facebook.react.modules.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  /** JavaScript's DeviceEventEmitter: emit hands (eventName, data) to the JavaScript side. */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(@NonNull String eventName, @Nullable Object data);
  }
}
