// Stands for React Native's com.facebook.react.bridge.ReadableArray: a JavaScript array as native code reads it.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;
import java.util.ArrayList;

public interface ReadableArray {
  @NonNull
  ArrayList<Object> toArrayList();
}
