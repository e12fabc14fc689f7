/*
 * Gives React Native a single IvanModule built with the supplied context and registers no view
 * managers.
 */
package co.cyrelor.modules.ivan

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.ReactPackage

class IvanPackage : ReactPackage {
    override public fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
        return listOf(IvanModule(context))
    }

    override public fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }
}
