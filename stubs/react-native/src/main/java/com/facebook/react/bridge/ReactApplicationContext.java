// Stands for React Native's com.facebook.react.bridge.ReactApplicationContext: the React context over the Application.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context);
  }
}
