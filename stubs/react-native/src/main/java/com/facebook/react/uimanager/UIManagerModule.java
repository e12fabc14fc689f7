// Stands for React Native's com.facebook.react.uimanager.UIManagerModule: the native module that owns React's views by tag.
package com.facebook.react.uimanager;

import android.view.View;
import androidx.annotation.NonNull;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import java.util.HashMap;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {
  private final Map<Integer, View> mViewsByTag = new HashMap<>();

  public UIManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @NonNull String getName() {
    return "UIManager";
  }

  /** Stand-in hook: the host (runner, tests) registers a view it created under a React tag. */
  public synchronized void registerView(int tag, View view) {
    mViewsByTag.put(tag, view);
  }

  /** The view registered under tag; IllegalViewOperationException if there is none. */
  public synchronized View resolveView(int tag) {
    View view = mViewsByTag.get(tag);
    if (view == null) {
      throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
    }
    return view;
  }
}
