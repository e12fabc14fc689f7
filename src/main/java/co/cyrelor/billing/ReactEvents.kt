/*
 * Converts Kotlin maps and lists into React Native bridge structures and emits them to JavaScript
 * as device events. sendEvent passes its map to toWritableMap, which calls toWritableArray for
 * nested lists, and the two recurse into each other for nested maps and lists.
 */
package co.cyrelor.billing

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

// Event Notifiers

fun ReactApplicationContext.sendEvent(eventName: String, params: Map<String, Any>?) =
  this.runOnUiQueueThread {
    // Emission runs on the UI queue thread, and a null params map is emitted as null.
    this
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params?.toWritableMap())
  }

fun List<*>.toWritableArray(): WritableArray {
  val list = WritableNativeArray()

  forEach {
    // Only the listed types are kept, so nulls, Floats and other values are skipped silently;
    // Longs are narrowed to Int, so 3,000,000,000 becomes -1,294,967,296.
    when (it) {
      is String -> list.pushString(it)
      is Double -> list.pushDouble(it)
      is Int -> list.pushInt(it)
      is Long -> list.pushInt(it.toInt())
      is Boolean -> list.pushBoolean(it)
      is Map<*, *> -> list.pushMap(it.toWritableMap())
      is List<*> -> list.pushArray(it.toWritableArray())
    }
  }

  return list
}

fun Map<*, *>.toWritableMap(): WritableMap {
  val map = WritableNativeMap()

  // Keys are stringified with toString, so a null key becomes the text null; values follow the
  // same type rules as lists.
  forEach { (rawKey, value) ->
    val key = rawKey.toString()

    when (value) {
      is String -> map.putString(key, value)
      is Double -> map.putDouble(key, value)
      is Int -> map.putInt(key, value)
      is Long -> map.putInt(key, value.toInt())
      is Boolean -> map.putBoolean(key, value)
      is Map<*, *> -> map.putMap(key, value.toWritableMap())
      is List<*> -> map.putArray(key, value.toWritableArray())
    }
  }

  return map
}
