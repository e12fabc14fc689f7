/*
 * Exposes native code to React Native as a ReactPackage. createNativeModules builds a module bound
 * to the given React context, with the device-info and scroll-view patcher modules, and returns
 * them as a list. createViewManagers returns an empty list.
 */
package app.thirdparty

import android.view.View
import co.cyrelor.deviceinfo.DeviceInfoModule
import co.cyrelor.modules.cyrelor.CyrelorModule
import co.cyrelor.modules.timepickerscrollviewpatcher.TimePickerScrollViewPatcherModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class NativeModulesPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(
            CyrelorModule(reactContext),
            DeviceInfoModule(reactContext),
            TimePickerScrollViewPatcherModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }
}
