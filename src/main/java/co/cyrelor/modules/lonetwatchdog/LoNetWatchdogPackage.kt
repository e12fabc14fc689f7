/*
 * Registers LoNetWatchdogModule with React Native for each ReactApplicationContext. The package
 * adds no view managers, so it returns an empty list for them.
 */
package co.cyrelor.modules.lonetwatchdog

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class LoNetWatchdogPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList()
    }

    /**
     * A new module is created on each call, each with its own lazily built monitor.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(LoNetWatchdogModule(reactContext))
    }
}
