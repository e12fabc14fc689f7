/*
 * Sends named events to JavaScript through the device event emitter and turns Kotlin lists and
 * maps into React Native writable arrays and maps. All send variants go through sendEvent, and the
 * two converters call each other to handle nesting.
 */
package app.utils

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

fun ReactContext.sendArrayEvent(eventName: String, params: ReadableArray) {
  sendEvent(eventName, { params })
}

fun ReactContext.sendWritableMapEvent(eventName: String, params: WritableMap) {
  sendEvent(eventName, { params })
}

fun ReactContext.sendMapEvent(eventName: String, params: Map<String, Any>) {
  sendEvent(eventName) { params.toWritableMap() }
}

fun ReactContext.sendEvent(
  eventName: String,
  transformParams: () -> Any?
) {
  // The payload lambda runs on the UI queue thread, so sendMapEvent converts its map there rather
  // than on the caller's thread.
  runOnUiQueueThread {
    getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, transformParams())
  }
}

fun List<*>.toWritableArray(): WritableArray {
  val result = WritableNativeArray()
  forEach {
    // Elements of other types, including null and Float, are skipped, so later indices shift. A
    // Long goes as a Double, as JavaScript numbers are, so 3_000_000_000 stays whole.
    when (it) {
      is String -> result.pushString(it)
      is Double -> result.pushDouble(it)
      is Int -> result.pushInt(it)
      is Long -> result.pushDouble(it.toDouble())
      is Boolean -> result.pushBoolean(it)
      is Map<*, *> -> result.pushMap(it.toWritableMap())
      is List<*> -> result.pushArray(it.toWritableArray())
    }
  }

  return result
}

fun Map<*, *>.toWritableMap(): WritableMap {
  val result = WritableNativeMap()
  forEach {
    // A null key becomes "null", and keys with equal strings overwrite earlier entries.
    val key = it.key.toString()

    when (val value = it.value) {
      is String -> result.putString(key, value)
      is Double -> result.putDouble(key, value)
      is Int -> result.putInt(key, value)
      is Long -> result.putDouble(key, value.toDouble())
      is Boolean -> result.putBoolean(key, value)
      is Map<*, *> -> result.putMap(key, value.toWritableMap())
      is List<*> -> result.putArray(key, value.toWritableArray())
    }
  }

  return result
}
