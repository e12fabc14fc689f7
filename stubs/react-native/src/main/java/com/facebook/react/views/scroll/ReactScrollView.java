// Stands for React Native's com.facebook.react.views.scroll.ReactScrollView: the vertical scroll view of React's <ScrollView>.
package com.facebook.react.views.scroll;

import android.content.Context;
import android.widget.OverScroller;
import android.widget.ScrollView;
import androidx.annotation.Nullable;
import java.lang.reflect.Field;

public class ReactScrollView extends ScrollView {
  /** The platform scroller this view flings with, taken from ScrollView's own field. */
  private @Nullable OverScroller mScroller;

  private final ReactScrollViewHelper.ReactScrollViewScrollState mReactScrollViewScrollState =
      new ReactScrollViewHelper.ReactScrollViewScrollState();

  public ReactScrollView(Context context) {
    super(context);
    mScroller = platformScroller(this, ScrollView.class);
  }

  static @Nullable OverScroller platformScroller(Object view, Class<?> platformClass) {
    try {
      Field field = platformClass.getDeclaredField("mScroller");
      field.setAccessible(true);
      return (OverScroller) field.get(view);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  public ReactScrollViewHelper.ReactScrollViewScrollState getReactScrollViewScrollState() {
    return mReactScrollViewScrollState;
  }
}
