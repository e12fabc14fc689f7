/*
 * Function forms of the React context helpers, for callers that pass the context as an argument.
 */
package app.utils

import android.content.Context
import com.facebook.react.bridge.ReactContext

fun getReactContext(context: Context): ReactContext? = context.reactContext

fun sendMapEvent(reactContext: ReactContext, eventName: String, params: Map<String, Any>) =
    reactContext.sendMapEvent(eventName, params)
