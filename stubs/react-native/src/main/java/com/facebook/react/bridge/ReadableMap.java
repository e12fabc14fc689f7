// Stands for React Native's com.facebook.react.bridge.ReadableMap: a JavaScript object as native code reads it.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public interface ReadableMap {
  boolean getBoolean(@NonNull String name);

  int getInt(@NonNull String name);

  @Nullable
  String getString(@NonNull String name);

  @Nullable
  ReadableMap getMap(@NonNull String name);

  @NonNull
  Iterator<Map.Entry<String, Object>> getEntryIterator();

  @NonNull
  HashMap<String, Object> toHashMap();
}
