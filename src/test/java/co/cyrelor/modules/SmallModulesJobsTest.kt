/*
 * Tests the smaller native modules through the React host that ModulesTestBase builds: network
 * status answers and change events, the device facts of initThirdParty, small answers of
 * CyrelorModule, the Instagram checks and story share, total storage, the sparks view's drawn
 * circles and the patched scroll view. Robolectric shadows stand in for installed packages,
 * connectivity, started activities, logs and canvases. Promise answers come through answer(),
 * which idles the main looper before the result is read, and JavaScript numbers arrive as Double.
 */
package co.cyrelor.modules

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.util.Log
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import co.cyrelor.deviceinfo.DeviceInfoModule
import co.cyrelor.modules.cyrelor.CyrelorModule
import co.cyrelor.modules.igshare.IgShareModule
import co.cyrelor.modules.lonetwatchdog.LoNetWatchdogModule
import co.cyrelor.modules.sparks.ParticleView
import co.cyrelor.modules.sparks.SparksViewManager
import co.cyrelor.modules.timepickerscrollviewpatcher.TimePickerScrollViewPatcherModule
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.views.scroll.ReactScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import host.shadows.ShadowSoftwareTextureView
import org.robolectric.shadow.api.Shadow
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SmallModulesJobsTest : ModulesTestBase() {

    @Test
    fun job19_netStatusAnswersAndChangesAreSent() {
        val watchdog: LoNetWatchdogModule = module("LoNetWatchdog")
        var status: Any? = null
        // The callback's second argument holds the status map.
        watchdog.getNetStatus(Callback { args -> status = plain(args[1]) })
        idle()
        val cellular = mapOf("netStatus" to 1.0, "netStatusString" to "Cellular")
        assertEquals(cellular, status)
        // The first query also sends the current status once as a change event.
        assertEquals(listOf(cellular), eventsNamed("LoNetStatusChanged"))

        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The module reads the new network after this broadcast; setting the shadow alone sends
        // nothing.
        app.sendBroadcast(Intent("android.os.action.DEVICE_IDLE_MODE_CHANGED"))
        idle()
        assertEquals(mapOf("netStatus" to 2.0, "netStatusString" to "WiFi"), eventsNamed("LoNetStatusChanged").last())
    }

    @Test
    fun job20_initThirdPartyGathersDeviceFacts() {
        installPackage("com.instagram.android", "300.0.0.1.1")
        installPackage("com.twitter.android", "10.0")
        val result = answer { module<CyrelorModule>("CyrelorModule").initThirdParty(it) }.resolved as Map<*, *>
        assertEquals(18.0, result["otherAppsBitMask"])
        assertEquals("", result["LaunchShortcutAction"])
        val device = result["deviceInfo"] as Map<*, *>
        assertEquals(35.0, device["systemVersion"])
        assertTrue(device["deviceModel"] is String && device.containsKey("is24HourFormat"))
        val amplitude = result["amplitudeDeviceInfo"] as Map<*, *>
        assertEquals("android", amplitude["os_name"])
        assertEquals("Android", amplitude["platform"])
        assertTrue(amplitude.keys.containsAll(listOf("os_version", "device_model", "device_manufacturer", "language", "country")))
        val bundlePath = result["bundlePath"] as String
        // The path is a jar URL into the assets/scenes folder of the APK.
        assertTrue(bundlePath.startsWith("jar:file://") && bundlePath.endsWith("!/assets/scenes/"))
        assertEquals(emptyList<String>(), result["assetsBundles"])
    }

    @Test
    fun job21_cyrelorModuleSmallAnswers() {
        val cyrelor: CyrelorModule = module("CyrelorModule")
        val text = answer { cyrelor.getAndroidResourceIdentifier("resource_sample", it) }.resolved as String
        assertTrue(text.startsWith("Placeholder raw resource"))

        // The advertising id as idfa; idfv is null, which the map leaves out.
        assertEquals(setOf("idfa"), (answer { cyrelor.getIDFS(it) }.resolved as Map<*, *>).keys)

        // settled tells a resolve with null apart from a promise never answered.
        answer { cyrelor.getLastOpenURL(it) }.run { assertTrue(settled && resolved == null) }

        // With no log file the answer is an empty string; once the cache file exists, its text
        // comes back unchanged.
        assertEquals("", answer { cyrelor.readLog(it) }.resolved)
        File(app.cacheDir, "cyrelor/CyrelorLog.txt").writeText("line 1\n")
        assertEquals("line 1\n", answer { cyrelor.readLog(it) }.resolved)

        val activity = openActivity()
        // The review request needs a current activity, and its log line ends with that activity's
        // class name.
        cyrelor.requestReview()
        idle()
        val review = ShadowLog.getLogsForTag("ReviewManager").single()
        assertEquals(Log.INFO, review.type)
        assertTrue(review.msg.endsWith(activity.javaClass.name))
    }

    @Test
    fun job22_instagramChecksAndStoryShare() {
        installPackage("com.instagram.android", "182.0.0.29.124")
        val ig: IgShareModule = module("IGShare")
        assertEquals(true, answer { ig.hasInstagramInstalled(it) }.resolved)
        assertEquals(true, answer { ig.isSharingToInstagramFixed(it) }.resolved)

        val activity = openActivity()
        val image = File(app.cacheDir, "story.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val share = answer { ig.shareToInstagramStories(Uri.fromFile(image).toString(), it) }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(5301, started.requestCode)
        assertEquals("com.instagram.share.handleractivity.StoryShareHandlerActivity", started.intent.component!!.className)
        val stream = started.intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://co.cyrelor.provider/cache/story.png", stream.toString())
        // The promise stays pending until the started activity returns a result.
        assertEquals(false, share.settled)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("Shared to Instagram Stories.", share.resolved)
    }

    @Test
    fun job23_totalStorageSize() {
        val deviceInfo: DeviceInfoModule = module("DeviceInfoModule")
        // 8 × 1024³ = 8,589,934,592 bytes, resolved as a Double.
        assertEquals(8L * 1024 * 1024 * 1024, (answer { deviceInfo.getTotalStorageSize(it) }.resolved as Double).toLong())
    }

    @Test
    fun job25_sparksViewDrawsItsParticlesAsItsPropsSay() {
        val activity = openActivity()
        val sparks = manager.getViewManager("BRTSparks") as SparksViewManager
        // The props are set through the manager's setters, as the React bridge would set them.
        val view = createView(sparks) as ParticleView
        sparks.setBirthRate(view, 2f)
        sparks.setParticleColor(view, "#00FF00")
        activity.setContentView(view, FrameLayout.LayoutParams(300, 200))
        idle()
        val surface = Shadow.extract<ShadowSoftwareTextureView>(view)
        /** The circles of a frame begun after this call, as the red, green and blue of their paint (0 to 10). */
        fun nextFrameCircles(): List<List<Int>> {
            // Waits up to 100 × 20 ms for two more posted frames, so the last one began after this
            // call and is complete.
            val after = surface.framesPosted + 1
            repeat(100) { if (surface.framesPosted <= after) Thread.sleep(20) }
            val frame = Shadow.extract<ShadowCanvas>(surface.lastFrame)
            // Each channel 0 to 255 is divided by 25.5 and rounded: #00FF00 gives 0, 10, 0.
            return (0 until frame.circlePaintHistoryCount).map { frame.getDrawnCircle(it).paint.color }
                .map { color -> listOf(Color.red(color), Color.green(color), Color.blue(color)).map { Math.round(it / 25.5f) } }
        }
        // 300 x 200 at birth rate 2: four particles; particleColor sets both colours.
        assertEquals(List(4) { listOf(0, 10, 0) }, nextFrameCircles())
        // White replaces the particle colour: 255 / 25.5 gives 10 in each channel.
        sparks.setWhite(view, true)
        assertEquals(List(4) { listOf(10, 10, 10) }, nextFrameCircles())
        (view.parent as ViewGroup).removeView(view)
    }

    @Test
    fun job26_patchedScrollViewReportsFlingsAndStops() {
        val activity = openActivity()
        // A 3000-pixel child in a 500-pixel viewport leaves 2,500 pixels to scroll.
        val scrollView = ReactScrollView(activity).apply {
            addView(View(activity).apply { minimumHeight = 3000 })
        }
        activity.setContentView(scrollView, FrameLayout.LayoutParams(100, 500))
        idle()
        // Registering tag 7 lets the patcher find the view by that tag.
        context.getNativeModule(UIManagerModule::class.java)!!.registerView(7, scrollView)
        val patcher: TimePickerScrollViewPatcherModule = module("TimePickerScrollViewPatcherModule")
        patcher.patchScrollViewWithTag(7)
        idle()
        scrollView.fling(2000)
        val fling = awaitEvent("ScrollViewFling") as Map<*, *>
        assertEquals(7.0, fling["target"])
        assertEquals(mapOf("x" to 0.0, "y" to 2000.0), fling["velocity"])
        // The offset is read when the fling starts, before any scrolling.
        assertEquals(mapOf("x" to 0.0, "y" to 0.0), fling["contentOffset"])
        assertTrue(fling.toString(), ((fling["fling"] as Map<*, *>)["y"] as Double) > 0.0)

        patcher.stopScrollAt(7, 0.0, 120.0)
        idle()
        // computeScroll applies the scroller's step, which moves the view to the stop point of
        // 120.
        scrollView.computeScroll()
        assertEquals(120, scrollView.scrollY)
    }

    private fun awaitEvent(name: String): Any? {
        // Tries 100 times, 20 ms apart, then fails with AssertionError.
        repeat(100) {
            eventsNamed(name).firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $name event")
    }

    private fun installPackage(name: String, version: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            versionName = version
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = name }
        })

    /**
     * createViewInstance is protected, so it is called through reflection with a themed context
     * over the React context.
     */
    private fun createView(manager: ViewManager<*, *>): View =
        ViewManager::class.java.getDeclaredMethod("createViewInstance", ThemedReactContext::class.java)
            .apply { isAccessible = true }
            .invoke(manager, ThemedReactContext(context as ReactApplicationContext, app)) as View
}
