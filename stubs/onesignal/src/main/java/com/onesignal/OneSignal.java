// Stands for OneSignal's com.onesignal.OneSignal (SDK 4.x): the device state, whose user (player) id is made when the device first registers in this process.
package com.onesignal;

import androidx.annotation.Nullable;
import java.util.UUID;

public class OneSignal {
  private static String userId;

  private OneSignal() {}

  @Nullable
  public static synchronized OSDeviceState getDeviceState() {
    if (userId == null) {
      userId = UUID.randomUUID().toString();
    }
    return new OSDeviceState(userId);
  }
}
