// Stands for React Native's com.facebook.react.bridge.ReactContext: the Context of React Native code, with its queues, modules, JS side and host lifecycle.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Besides the React Native calls, the host (instance manager, activity, runner, tests) drives it
 * through onHostResume/onHostPause/onHostDestroy/onActivityResult, and hears the
 * JavaScript side through {@link #addJSEventListener}.
 */
public class ReactContext extends ContextWrapper {

  /** Stand-in hook (not a React Native API): the JavaScript side, receiving device events in order. */
  public interface JSEventListener {
    void onEvent(@NonNull String eventName, @Nullable Object data);
  }

  /** State shared by a ReactApplicationContext and the ThemedReactContexts made from it. */
  private static final class Host {
    final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    final List<NativeModule> nativeModules = new ArrayList<>();
    final List<JSEventListener> jsListeners = new ArrayList<>();
    /** Events emitted while no JavaScript side listens yet; handed over when one attaches. */
    final List<Object[]> pendingEvents = new ArrayList<>();
    volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
    volatile @Nullable WeakReference<Activity> currentActivity;
    @Nullable Handler nativeModulesHandler;
  }

  private Host mHost = new Host();

  public ReactContext(Context base) {
    super(base);
  }

  /** Makes this context share queues, modules, JavaScript side and lifecycle with {@code other}. */
  protected void shareHostWith(ReactContext other) {
    mHost = other.mHost;
  }

  // Queues

  /** Posts to the main (UI) looper; never runs inline. */
  public void runOnUiQueueThread(Runnable runnable) {
    mHost.uiHandler.post(runnable);
  }

  /** Posts to the native-modules thread, a background looper started on first use. */
  public void runOnNativeModulesQueueThread(Runnable runnable) {
    Handler handler;
    synchronized (mHost) {
      if (mHost.nativeModulesHandler == null) {
        HandlerThread thread = new HandlerThread("mqt_native_modules");
        thread.start();
        mHost.nativeModulesHandler = new Handler(thread.getLooper());
      }
      handler = mHost.nativeModulesHandler;
    }
    handler.post(runnable);
  }

  // JavaScript side

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = this::deliverEvent;
      return (T) emitter;
    }
    throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
  }

  private void deliverEvent(@NonNull String eventName, @Nullable Object data) {
    synchronized (mHost.jsListeners) {
      if (mHost.jsListeners.isEmpty()) {
        mHost.pendingEvents.add(new Object[] {eventName, data});
        return;
      }
      for (JSEventListener listener : mHost.jsListeners) {
        listener.onEvent(eventName, data);
      }
    }
  }

  /** Stand-in hook: attaches a JavaScript side; the first one also receives the events queued so far. */
  public void addJSEventListener(JSEventListener listener) {
    synchronized (mHost.jsListeners) {
      mHost.jsListeners.add(listener);
      for (Object[] event : mHost.pendingEvents) {
        listener.onEvent((String) event[0], event[1]);
      }
      mHost.pendingEvents.clear();
    }
  }

  // Native modules

  /** Stand-in hook: the instance manager registers the modules it built. */
  public void registerNativeModules(Collection<? extends NativeModule> modules) {
    synchronized (mHost.nativeModules) {
      mHost.nativeModules.addAll(modules);
    }
  }

  public @Nullable <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    synchronized (mHost.nativeModules) {
      for (NativeModule module : mHost.nativeModules) {
        if (moduleInterface.isInstance(module)) {
          return moduleInterface.cast(module);
        }
      }
    }
    return null;
  }

  // Host lifecycle

  public LifecycleState getLifecycleState() {
    return mHost.lifecycleState;
  }

  public @Nullable Activity getCurrentActivity() {
    WeakReference<Activity> ref = mHost.currentActivity;
    return ref == null ? null : ref.get();
  }

  public void addLifecycleEventListener(final LifecycleEventListener listener) {
    mHost.lifecycleListeners.add(listener);
    if (mHost.lifecycleState == LifecycleState.RESUMED) {
      runOnUiQueueThread(
          () -> {
            if (mHost.lifecycleListeners.contains(listener)) {
              listener.onHostResume();
            }
          });
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mHost.lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mHost.activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    mHost.activityListeners.remove(listener);
  }

  /** The host activity resumed (called on the UI thread). */
  public void onHostResume(@Nullable Activity activity) {
    mHost.lifecycleState = LifecycleState.RESUMED;
    mHost.currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : mHost.lifecycleListeners) {
      listener.onHostResume();
    }
  }

  /** The host activity paused (called on the UI thread). */
  public void onHostPause() {
    mHost.lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : mHost.lifecycleListeners) {
      listener.onHostPause();
    }
  }

  /** The host activity was destroyed (called on the UI thread). */
  public void onHostDestroy() {
    mHost.lifecycleState = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : mHost.lifecycleListeners) {
      listener.onHostDestroy();
    }
    mHost.currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    for (ActivityEventListener listener : mHost.activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /** Starts an activity for a result from the current activity; there must be one. */
  public boolean startActivityForResult(Intent intent, int code, @Nullable Bundle bundle) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      throw new IllegalStateException("startActivityForResult without a current activity");
    }
    activity.startActivityForResult(intent, code, bundle);
    return true;
  }
}
