// Stands for React Native's com.facebook.react.uimanager.ViewManager: makes the native views of one React component.
package com.facebook.react.uimanager;

import android.view.View;
import androidx.annotation.NonNull;
import com.facebook.react.bridge.BaseJavaModule;

/** Props are set through the subclass's methods annotated with {@code @ReactProp}. */
public abstract class ViewManager<T extends View, C extends ReactShadowNode> extends BaseJavaModule {
  protected abstract @NonNull T createViewInstance(@NonNull ThemedReactContext reactContext);
}
