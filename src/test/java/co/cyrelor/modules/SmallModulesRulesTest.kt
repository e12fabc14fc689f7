/*
 * Robolectric tests of four small native modules: the Instagram share version check, the
 * connection type NetworkMonitor reports, the time-picker scroll patcher, and how the Cyrelor and
 * IGShare modules reject. Each test first sets host state through Robolectric shadows (package
 * manager, connectivity, power manager, a registered UI view) and then calls the module. It reads
 * the settled promise through answer and any emitted JS events through events. Tests share no
 * state with each other.
 */
package co.cyrelor.modules

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.PowerManager
import android.view.View
import co.cyrelor.assetpacks.ConnectionType
import co.cyrelor.assetpacks.NetworkMonitor
import co.cyrelor.modules.cyrelor.CyrelorModule
import co.cyrelor.modules.igshare.IgShareModule
import co.cyrelor.modules.timepickerscrollviewpatcher.TimePickerScrollViewPatcherModule
import com.facebook.react.uimanager.UIManagerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SmallModulesRulesTest : ModulesTestBase() {

    @Test
    fun instagramShareNotFixedBeforeVersion182_0_0_29_124() {
        // The installed build is one step below 182.0.0.29.124, the version the test name gives,
        // so the check is expected to resolve false.
        install("com.instagram.android", "182.0.0.29.123")
        assertEquals(false, answer { module<IgShareModule>("IGShare").isSharingToInstagramFixed(it) }.resolved)
    }

    @Test
    fun networkTypeFollowsTheActiveNetworkUnlessDozing() {
        val monitor = NetworkMonitor(app)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Each call replaces the active NetworkInfo, or clears it when type is null, and then asks
        // the same monitor again. The result therefore reflects only the latest network.
        fun activeType(type: Int?): ConnectionType {
            connectivity.setActiveNetworkInfo(type?.let {
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
            })
            return monitor.currentConnectionType(app)
        }
        assertEquals(ConnectionType.Cellular, activeType(ConnectivityManager.TYPE_MOBILE))
        // Ethernet is expected to be reported as WiFi, not as a type of its own.
        assertEquals(ConnectionType.WiFi, activeType(ConnectivityManager.TYPE_ETHERNET))
        assertEquals(ConnectionType.NoConnection, activeType(null))

        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // In device idle (doze) mode, an active Wi‑Fi network is still expected to read as
        // NoConnection.
        power.setIsDeviceIdleMode(true)
        assertEquals(ConnectionType.NoConnection, activeType(ConnectivityManager.TYPE_WIFI))
        // Once the app is exempt from battery optimisations, doze no longer hides the network, and
        // Wi‑Fi is reported again.
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(ConnectionType.WiFi, activeType(ConnectivityManager.TYPE_WIFI))
    }

    @Test
    fun scrollPatchIgnoresUnknownTagsAndOtherViews() {
        val patcher: TimePickerScrollViewPatcherModule = module("TimePickerScrollViewPatcherModule")
        // Tag 3 holds a plain View, not a scroll view, and tag 404 is never registered. Patching
        // and stopping either tag is expected to throw nothing and emit no event.
        context.getNativeModule(UIManagerModule::class.java)!!.registerView(3, View(app))
        patcher.patchScrollViewWithTag(404)
        patcher.patchScrollViewWithTag(3)
        patcher.stopScrollAt(3, 0.0, 10.0)
        patcher.stopScrollAt(404, 0.0, 10.0)
        // Lets any UI work the calls posted run before events is checked.
        idle()
        assertTrue(events.isEmpty())
    }

    @Test
    fun errorsReject() {
        val cyrelor: CyrelorModule = module("CyrelorModule")
        // Returns the "code" entry of the rejection. The !! fails the test if the promise resolved
        // instead of rejecting.
        fun rejection(call: (com.facebook.react.bridge.Promise) -> Unit) = answer(call).rejected!!["code"]
        assertEquals("1000", rejection { cyrelor.checkIDFA(it) })
        assertEquals("1000", rejection { cyrelor.requestIDFA(it) })
        assertEquals("EUNSPECIFIED", rejection { cyrelor.getAndroidResourceIdentifier("no_such_resource", it) })
        val settles = mutableListOf<String>()
        // A hand-written Promise that records every settle. If the module both rejected and
        // resolved, or rejected twice, the list would hold more than one entry.
        cyrelor.getAndroidResourceIdentifier("no_such_resource", object : com.facebook.react.bridge.Promise {
            override fun resolve(value: Any?) { settles += "resolve" }
            override fun reject(code: String, message: String?) { settles += "reject" }
            override fun reject(code: String, throwable: Throwable?) { settles += "reject" }
            override fun reject(throwable: Throwable) { settles += "reject" }
            override fun reject(code: String, userInfo: com.facebook.react.bridge.WritableMap) { settles += "reject" }
        })
        assertEquals(listOf("reject"), settles) // settled once

        val ig: IgShareModule = module("IGShare")
        assertEquals("-1001", rejection { ig.hasInstagramInstalled(it) })
        assertEquals("-1001", rejection { ig.isSharingToInstagramFixed(it) })
        openActivity()
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent. With Instagram not installed, sharing is still expected to reject
        // with -1001 rather than crash.
        shadowOf(app).checkActivities(true)
        // The file only has to exist; its single byte is not meant as image content.
        val image = File(app.filesDir, "story.png").apply { writeBytes(byteArrayOf(1)) }
        assertEquals("-1001", rejection { ig.shareToInstagramStories(Uri.fromFile(image).toString(), it) })
    }

    /**
     * Registers a package in the shadow package manager with the given version name. Its
     * applicationInfo carries the same package name.
     */
    private fun install(name: String, version: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            versionName = version
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = name }
        })
}
