/*
 * Provides an overridable React Native host check whose default does nothing.
 */
package app.reactnative

import android.content.Context
import com.facebook.react.ReactNativeHost

open class ReactHostValidator {
    open fun validate(context: Context, reactNativeHost: ReactNativeHost) {
        // No-op
    }
}
