package co.cyrelor

import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import locator.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startOpensMainActivityOverTheRegisteredPackages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
        assertSame(activity, manager.currentReactContext!!.currentActivity)
        val names = manager.nativeModules.map { it.name }
        assertEquals(listOf("UIManager", "CyrelorRootView", "BRTIvanModule", "AlarmModule", "RNAssetBundle", "CyrelorModule",
            "DeviceInfoModule", "TimePickerScrollViewPatcherModule", "IGShare", "LoNetWatchdog", "RNStoreModule"), names)
        assertSame(ServiceLocator.from(app), ServiceLocator.get(app))
    }

    @Test
    fun rootViewMethodsAnswer() {
        val module = app.reactNativeHost.reactInstanceManager.getNativeModule("CyrelorRootView")!!
        module.javaClass.getMethod("initWithBundleURL").invoke(module)
        module.javaClass.getMethod("finishLoading").invoke(module)
        assertNotNull(module)
    }
}
