// Stands for React Native's com.facebook.react.uimanager.SimpleViewManager: a view manager with the default layout node.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, LayoutShadowNode> {}
