/*
 * Registers with React Native a package that has no native modules and one view manager,
 * SparksViewManager, created afresh on each createViewManagers call.
 */
package co.cyrelor.modules.sparks

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SparksPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(SparksViewManager())
    }
}
