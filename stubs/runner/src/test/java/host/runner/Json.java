// Runner helper: JSON text to JavaScript values as the bridge hands them to native code, and native values back to JSON text.
package host.runner;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Json {
  private Json() {}

  /** The whitespace-separated JSON values of text, as JavaScript values (see {@link #toJs}). */
  static List<Object> parseAll(String text) throws JSONException {
    List<Object> values = new ArrayList<>();
    JSONTokener tokener = new JSONTokener(text.trim());
    while (tokener.more()) {
      values.add(toJs(tokener.nextValue()));
      if (tokener.nextClean() == 0) {
        break;
      }
      tokener.back();
    }
    return values;
  }

  /** org.json values to bridge values: numbers become Double, objects ReadableMap, arrays ReadableArray. */
  static Object toJs(Object json) throws JSONException {
    if (json == null || json == JSONObject.NULL) {
      return null;
    }
    if (json instanceof Number) {
      return ((Number) json).doubleValue();
    }
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      WritableNativeMap map = new WritableNativeMap();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = toJs(object.get(key));
        if (value == null) {
          map.putString(key, null);
        } else if (value instanceof Double) {
          map.putDouble(key, (Double) value);
        } else if (value instanceof Boolean) {
          map.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
          map.putString(key, (String) value);
        } else if (value instanceof ReadableMap) {
          map.putMap(key, (ReadableMap) value);
        } else {
          map.putArray(key, (ReadableArray) value);
        }
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      WritableNativeArray list = new WritableNativeArray();
      for (int i = 0; i < array.length(); i++) {
        Object value = toJs(array.get(i));
        if (value == null) {
          list.pushString(null);
        } else if (value instanceof Double) {
          list.pushDouble((Double) value);
        } else if (value instanceof Boolean) {
          list.pushBoolean((Boolean) value);
        } else if (value instanceof String) {
          list.pushString((String) value);
        } else if (value instanceof ReadableMap) {
          list.pushMap((ReadableMap) value);
        } else {
          list.pushArray((ReadableArray) value);
        }
      }
      return list;
    }
    return json; // String, Boolean
  }

  /** A native value as JSON text; values JSON has no form for are written as their toString(). */
  static String write(Object value) {
    StringBuilder out = new StringBuilder();
    write(value, out);
    return out.toString();
  }

  private static void write(Object value, StringBuilder out) {
    if (value instanceof ReadableMap) {
      value = ((ReadableMap) value).toHashMap();
    } else if (value instanceof ReadableArray) {
      value = ((ReadableArray) value).toArrayList();
    }
    if (value == null) {
      out.append("null");
    } else if (value instanceof Boolean) {
      out.append(value);
    } else if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      if (d == Math.rint(d) && Math.abs(d) < 1e15) {
        out.append((long) d);
      } else {
        out.append(value);
      }
    } else if (value instanceof Map) {
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        if (!first) {
          out.append(',');
        }
        first = false;
        out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
        write(entry.getValue(), out);
      }
      out.append('}');
    } else if (value instanceof Iterable || value.getClass().isArray()) {
      List<Object> items = new ArrayList<>();
      if (value instanceof Iterable) {
        for (Object item : (Iterable<?>) value) {
          items.add(item);
        }
      } else {
        for (int i = 0; i < Array.getLength(value); i++) {
          items.add(Array.get(value, i));
        }
      }
      out.append('[');
      for (int i = 0; i < items.size(); i++) {
        if (i > 0) {
          out.append(',');
        }
        write(items.get(i), out);
      }
      out.append(']');
    } else {
      out.append(JSONObject.quote(value.toString()));
    }
  }
}
