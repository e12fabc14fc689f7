/*
 * Starts MainActivity under Robolectric and checks that the React host makes it the current
 * activity of its context, registers exactly these native modules in this order, and that the root
 * view module's two calls from JavaScript run without throwing.
 */
package co.cyrelor

import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startOpensMainActivityOverTheRegisteredPackages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
        assertSame(activity, manager.currentReactContext!!.currentActivity)
        val names = manager.nativeModules.map { it.name }
        // Comparing whole lists makes both count and order matter: adding, removing or reordering
        // a module breaks this test.
        assertEquals(listOf("UIManager", "CyrelorRootView", "BRTIvanModule", "AlarmModule", "RNAssetBundle", "CyrelorModule",
            "DeviceInfoModule", "TimePickerScrollViewPatcherModule", "IGShare", "LoNetWatchdog", "RNStoreModule"), names)
        // Job 24: JavaScript's two calls of the root view module.
        val rootView = manager.getNativeModule("CyrelorRootView")!!
        // getMethod finds only public methods with no parameters; any exception thrown inside
        // fails the test.
        rootView.javaClass.getMethod("initWithBundleURL").invoke(rootView)
        rootView.javaClass.getMethod("finishLoading").invoke(rootView)
    }
}
