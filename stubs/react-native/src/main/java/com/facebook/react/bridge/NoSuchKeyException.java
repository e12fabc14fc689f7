// Stands for React Native's com.facebook.react.bridge.NoSuchKeyException: a ReadableMap key that is missing or null.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String msg) {
    super(msg);
  }
}
