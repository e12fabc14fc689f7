/*
 * Exposes native code to React Native as a ReactPackage. createNativeModules builds a module bound
 * to the given React context and returns the list that p_2.e gives for it. createViewManagers
 * returns the list from p_2.j.
 */
package app.thirdparty

import android.view.View
import co.cyrelor.modules.cyrelor.CyrelorModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import mk.p_2

class NativeModulesPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return p_2.e(CyrelorModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return p_2.j()
    }
}
