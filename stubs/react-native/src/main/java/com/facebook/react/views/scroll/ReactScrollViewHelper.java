// Stands for React Native's com.facebook.react.views.scroll.ReactScrollViewHelper: holds the scroll state of React scroll views.
package com.facebook.react.views.scroll;

public class ReactScrollViewHelper {
  public static class ReactScrollViewScrollState {
    private float mDecelerationRate = 0.985f;

    public float getDecelerationRate() {
      return mDecelerationRate;
    }
  }
}
