// Stands for React Native's com.facebook.react.uimanager.ThemedReactContext: the React context views are made with.
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/** Wraps a (themed) Context and shares everything else with the application's React context. */
public class ThemedReactContext extends ReactContext {
  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base);
    shareHostWith(reactApplicationContext);
  }
}
