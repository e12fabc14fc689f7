/*
 * Registers a React Native module named "CyrelorRootView" whose two methods accept calls and do
 * nothing.
 */
package co.cyrelor.modules.rootview

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CyrelorRootViewModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName() = "CyrelorRootView"

    @ReactMethod
    fun initWithBundleURL() {
        // no op
    }

    @ReactMethod
    fun finishLoading() {
        // no op
    }
}
