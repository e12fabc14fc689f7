// Stands for React Native's com.facebook.react.ReactInstanceManager: runs one React instance: its context, modules and view managers, and the host lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private final List<NativeModule> mNativeModules = new ArrayList<>();
  private final List<ViewManager> mViewManagers = new ArrayList<>();
  private volatile @Nullable ReactContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = new ArrayList<>(packages);
  }

  /**
   * Creates the ReactApplicationContext over the Application, then the UIManager module and the
   * native modules and view managers of every package, in package order. Here it runs at once on
   * the calling thread; a second call does nothing.
   */
  public synchronized void createReactContextInBackground() {
    if (mCurrentReactContext != null) {
      return;
    }
    ReactApplicationContext context = new ReactApplicationContext(mApplication);
    mCurrentReactContext = context;
    mNativeModules.add(new UIManagerModule(context));
    for (ReactPackage reactPackage : mPackages) {
      mNativeModules.addAll(reactPackage.createNativeModules(context));
      mViewManagers.addAll(reactPackage.createViewManagers(context));
    }
    context.registerNativeModules(mNativeModules);
  }

  public @Nullable ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /** Stand-in hook: the modules built from the packages (and the UIManager), in order. */
  public synchronized List<NativeModule> getNativeModules() {
    return Collections.unmodifiableList(new ArrayList<>(mNativeModules));
  }

  /** Stand-in hook: the native module JavaScript knows by this name, or null. */
  public synchronized @Nullable NativeModule getNativeModule(String name) {
    for (NativeModule module : mNativeModules) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }

  /** The component names of the view managers. */
  public synchronized List<String> getViewManagerNames() {
    List<String> names = new ArrayList<>();
    for (ViewManager manager : mViewManagers) {
      names.add(manager.getName());
    }
    return names;
  }

  /** Stand-in hook: the view manager of this component name, or null. */
  public synchronized @Nullable ViewManager getViewManager(String name) {
    for (ViewManager manager : mViewManagers) {
      if (manager.getName().equals(name)) {
        return manager;
      }
    }
    return null;
  }

  public void onHostResume(@Nullable Activity activity) {
    ReactContext context = mCurrentReactContext;
    if (context != null) {
      context.onHostResume(activity);
    }
  }

  public void onHostPause(@Nullable Activity activity) {
    ReactContext context = mCurrentReactContext;
    if (context != null && (activity == null || activity == context.getCurrentActivity())) {
      context.onHostPause();
    }
  }

  public void onHostDestroy(@Nullable Activity activity) {
    ReactContext context = mCurrentReactContext;
    if (context != null && (activity == null || activity == context.getCurrentActivity())) {
      context.onHostDestroy();
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    ReactContext context = mCurrentReactContext;
    if (context != null) {
      context.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
