// Stands for React Native's com.facebook.react.bridge.WritableNativeMap: here a plain ordered map, no native code.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values are kept as JavaScript would see them: numbers as Double, strings, booleans, null, and
 * nested ReadableMap / ReadableArray. Keys keep their insertion order.
 */
public class WritableNativeMap implements WritableMap {
  private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

  public WritableNativeMap() {}

  private Object require(String name) {
    Object value = mValues.get(name);
    if (value == null) {
      throw new NoSuchKeyException(name);
    }
    return value;
  }

  @Override
  public boolean getBoolean(@NonNull String name) {
    // A stored value of another type throws ClassCastException in this stub, unlike React Native,
    // whose map throws UnexpectedNativeTypeException.
    return (Boolean) require(name);
  }

  @Override
  public int getInt(@NonNull String name) {
    return ((Number) require(name)).intValue();
  }

  @Override
  public @Nullable String getString(@NonNull String name) {
    // A value that is not a String also throws ClassCastException here, where React Native throws
    // UnexpectedNativeTypeException.
    return (String) mValues.get(name);
  }

  @Override
  public @Nullable ReadableMap getMap(@NonNull String name) {
    return (ReadableMap) mValues.get(name);
  }

  @Override
  public @NonNull Iterator<Map.Entry<String, Object>> getEntryIterator() {
    return toHashMap().entrySet().iterator();
  }

  /** A copy (insertion-ordered) with nested maps and arrays turned into HashMaps and ArrayLists. */
  @Override
  public @NonNull HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      result.put(entry.getKey(), toPlain(entry.getValue()));
    }
    return result;
  }

  static @Nullable Object toPlain(@Nullable Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof ReadableArray) {
      return ((ReadableArray) value).toArrayList();
    }
    return value;
  }

  @Override
  public void putBoolean(@NonNull String key, boolean value) {
    mValues.put(key, value);
  }

  @Override
  public void putDouble(@NonNull String key, double value) {
    mValues.put(key, value);
  }

  @Override
  public void putInt(@NonNull String key, int value) {
    mValues.put(key, (double) value);
  }

  @Override
  public void putString(@NonNull String key, @Nullable String value) {
    mValues.put(key, value);
  }

  @Override
  public void putArray(@NonNull String key, @Nullable ReadableArray value) {
    mValues.put(key, value);
  }

  @Override
  public void putMap(@NonNull String key, @Nullable ReadableMap value) {
    mValues.put(key, value);
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
