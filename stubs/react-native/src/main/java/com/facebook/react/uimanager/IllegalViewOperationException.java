// Stands for React Native's com.facebook.react.uimanager.IllegalViewOperationException: a view operation that cannot be done.
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
  public IllegalViewOperationException(String msg) {
    super(msg);
  }
}
