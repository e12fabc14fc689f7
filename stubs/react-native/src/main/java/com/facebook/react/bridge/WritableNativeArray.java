// Stands for React Native's com.facebook.react.bridge.WritableNativeArray: here a plain list, no native code.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;

/** Elements are kept as JavaScript would see them (numbers as Double), in order. */
public class WritableNativeArray implements WritableArray {
  private final ArrayList<Object> mValues = new ArrayList<>();

  public WritableNativeArray() {}

  /** A copy with nested maps and arrays turned into HashMaps and ArrayLists. */
  @Override
  public @NonNull ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>(mValues.size());
    for (Object value : mValues) {
      result.add(WritableNativeMap.toPlain(value));
    }
    return result;
  }

  @Override
  public void pushBoolean(boolean value) {
    mValues.add(value);
  }

  @Override
  public void pushDouble(double value) {
    mValues.add(value);
  }

  @Override
  public void pushInt(int value) {
    mValues.add((double) value);
  }

  @Override
  public void pushString(@Nullable String value) {
    mValues.add(value);
  }

  @Override
  public void pushArray(@Nullable ReadableArray array) {
    mValues.add(array);
  }

  @Override
  public void pushMap(@Nullable ReadableMap map) {
    mValues.add(map);
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
