// Stands for React Native's com.facebook.react.bridge.ActivityEventListener: told of the host activity's results (onNewIntent is declared, the app implementing it, but no new intent is relayed).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.Nullable;

public interface ActivityEventListener {
  void onActivityResult(@Nullable Activity activity, int requestCode, int resultCode, @Nullable Intent data);

  void onNewIntent(@Nullable Intent intent);
}
