// Stands for React Native's com.facebook.react.bridge.Arguments: factory of bridge maps.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }
}
