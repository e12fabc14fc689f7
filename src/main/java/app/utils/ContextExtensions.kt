/*
 * Context helpers that read a dimension resource as whole pixels and reach the React Native host's
 * current React context.
 */
package app.utils

import android.content.Context

import androidx.annotation.DimenRes

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext

fun Context.dimenPixelSize(@DimenRes res: Int): Int = resources.getDimensionPixelSize(res)

/**
 * The cast fails unless the application class implements ReactApplication.
 */
val Context.reactContext
  get(): ReactContext? = (applicationContext as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext
