// Stands for React Native's com.facebook.react.views.scroll.ReactHorizontalScrollView: the scroll view of React's horizontal <ScrollView>.
package com.facebook.react.views.scroll;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import androidx.annotation.Nullable;

public class ReactHorizontalScrollView extends HorizontalScrollView {
  /** The platform scroller this view flings with, taken from HorizontalScrollView's own field. */
  private @Nullable OverScroller mScroller;

  private final ReactScrollViewHelper.ReactScrollViewScrollState mReactScrollViewScrollState =
      new ReactScrollViewHelper.ReactScrollViewScrollState();

  public ReactHorizontalScrollView(Context context) {
    super(context);
    mScroller = ReactScrollView.platformScroller(this, HorizontalScrollView.class);
  }

  public ReactScrollViewHelper.ReactScrollViewScrollState getReactScrollViewScrollState() {
    return mReactScrollViewScrollState;
  }
}
