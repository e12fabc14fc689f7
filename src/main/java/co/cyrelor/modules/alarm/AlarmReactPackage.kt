/*
 * Registers the alarm native module with React Native: each call to createNativeModules builds one
 * AlarmModule from the AppModule that ServiceLocator resolves for the application, and no view
 * managers are provided.
 */
package co.cyrelor.modules.alarm

import android.app.Application
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import app.di.AppModule
import locator.ServiceLocator

class AlarmReactPackage(private val application: Application) : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(
            AlarmModule(ServiceLocator.get(application).get(AppModule::class), context)
        )

    override fun createViewManagers(
        context: ReactApplicationContext
    ): List<ViewManager<*, *>> = emptyList()
}
