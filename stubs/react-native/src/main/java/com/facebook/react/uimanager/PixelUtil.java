// Stands for React Native's com.facebook.react.uimanager.PixelUtil: converts between DIP and pixels with the display density.
package com.facebook.react.uimanager;

import android.content.res.Resources;

public class PixelUtil {
  private static float density() {
    return Resources.getSystem().getDisplayMetrics().density;
  }

  public static float toPixelFromDIP(double value) {
    return (float) (value * density());
  }

  public static float toDIPFromPixel(float value) {
    return value / density();
  }
}
