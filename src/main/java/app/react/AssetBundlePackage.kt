/*
 * Exposes the asset bundle native module to React Native. When modules are requested, the
 * AssetBundleService is fetched from the application's ServiceLocator and its manager is handed to a
 * new AssetBundleModule, and no view managers are provided.
 */
package app.react

import android.app.Application
import android.view.View
import assetbundle.AssetBundleService
import co.cyrelor.modules.assetbundle.AssetBundleModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import locator.ServiceLocator

class AssetBundlePackage(private val application: Application) :
    ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val service =
            ServiceLocator.from(application).get(AssetBundleService::class)

        return listOf(
            AssetBundleModule(reactContext, service.downloadManager)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
        emptyList()
}
