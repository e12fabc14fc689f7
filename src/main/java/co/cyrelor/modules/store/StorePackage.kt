/*
 * Registers StoreModule with React Native through the package interface and exposes no view
 * managers; each call to createNativeModules builds a fresh module from the given context and the
 * FeatureStoreComponent that ServiceLocator resolves for the application.
 */
package co.cyrelor.modules.store

import android.app.Application
import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import di.FeatureStoreComponent
import locator.ServiceLocator

class StorePackage(private val application: Application) : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(StoreModule(reactContext, ServiceLocator.get(application).get(FeatureStoreComponent::class)))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList()
    }
}
