// Stands for React Native's com.facebook.react.views.imagehelper.ResourceDrawableIdHelper: finds a drawable resource by an image name.
package com.facebook.react.views.imagehelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ResourceDrawableIdHelper {
  private static @Nullable ResourceDrawableIdHelper sInstance;

  private final Map<String, Integer> mResourceDrawableIdMap = new HashMap<>();

  public static synchronized ResourceDrawableIdHelper getInstance() {
    if (sInstance == null) {
      sInstance = new ResourceDrawableIdHelper();
    }
    return sInstance;
  }

  /** "My-Image" names drawable my_image; a number is taken as the id itself; 0 if none. */
  public synchronized int getResourceDrawableId(Context context, @Nullable String name) {
    if (name == null || name.isEmpty()) {
      return 0;
    }
    name = name.toLowerCase(Locale.ROOT).replace("-", "_");
    try {
      return Integer.parseInt(name);
    } catch (NumberFormatException e) {
      // a resource name
    }
    Integer cached = mResourceDrawableIdMap.get(name);
    if (cached != null) {
      return cached;
    }
    int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    mResourceDrawableIdMap.put(name, id);
    return id;
  }

  public @Nullable Drawable getResourceDrawable(Context context, @Nullable String name) {
    int id = getResourceDrawableId(context, name);
    return id > 0 ? context.getResources().getDrawable(id, context.getTheme()) : null;
  }
}
