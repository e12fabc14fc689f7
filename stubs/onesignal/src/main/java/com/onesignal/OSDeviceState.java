// Stands for OneSignal's com.onesignal.OSDeviceState (SDK 4.x): the device's state, with its OneSignal user (player) id.
package com.onesignal;

import androidx.annotation.Nullable;

public class OSDeviceState {
  private final String userId;

  OSDeviceState(@Nullable String userId) {
    this.userId = userId;
  }

  @Nullable
  public String getUserId() {
    return userId;
  }
}
