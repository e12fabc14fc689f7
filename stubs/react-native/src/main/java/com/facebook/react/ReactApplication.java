// Stands for React Native's com.facebook.react.ReactApplication: an Application that hosts React Native.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
