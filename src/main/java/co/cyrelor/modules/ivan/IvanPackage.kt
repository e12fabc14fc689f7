/*
 * Gives React Native a single IvanModule built with the supplied context and registers no view
 * managers.
 */
package co.cyrelor.modules.ivan

import android.app.Application
import app.player.PlayerModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.ReactPackage
import locator.ServiceLocator

class IvanPackage : ReactPackage {
    override public fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
        return listOf(IvanModule(context, ServiceLocator.from(context.applicationContext as Application).get(PlayerModule::class)))
    }

    override public fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }
}
