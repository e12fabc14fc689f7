// Stands for React Native's com.facebook.react.ReactActivity: the activity that shows a React app and reports its lifecycle to the instance manager.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/** The root view is a plain FrameLayout: no JavaScript renders into it here. */
public abstract class ReactActivity extends AppCompatActivity {
  private @Nullable ReactInstanceManager mReactInstanceManager;

  /** The name of the JavaScript component the root view runs. */
  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getApplication()).getReactNativeHost();
  }

  protected final ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = getReactNativeHost().getReactInstanceManager();
    }
    return mReactInstanceManager;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getReactInstanceManager();
    FrameLayout rootView = new FrameLayout(this);
    setContentView(rootView);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactInstanceManager().onHostPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactInstanceManager().onHostDestroy(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
  }
}
