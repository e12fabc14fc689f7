package app.network

import android.os.Looper
import app.utils.copy
import assetbundle.AssetBundleService
import host.server.LocalServer
import kotlinx.coroutines.runBlocking
import locator.ServiceLocator
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

@RunWith(RobolectricTestRunner::class)
class AssetDownloadTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: LocalServer

    /** Records every callback as "event tag fallback detail". */
    private class Recorder : DownloadListener {
        val events = mutableListOf<String>()
        override fun onProgress(tagId: String, preloading: Boolean, downloadedBytes: Long, totalBytes: Long) =
            add("progress $tagId $preloading $downloadedBytes/$totalBytes")
        override fun onSuccess(tagId: String, preloading: Boolean, assetPackPath: String) =
            add("success $tagId $preloading $assetPackPath")
        override fun onError(tagId: String, preloading: Boolean, error: DownloadError) =
            add("error $tagId $preloading ${error.errorCode}")
        private fun add(event: String) = synchronized(events) { events += event }
        fun ends(tagId: String) = synchronized(events) { events.filter { it.startsWith("success $tagId ") || it.startsWith("error $tagId ") } }
    }

    @Before
    fun setUp() {
        val packs = tmp.newFolder("packs")
        File(packs, "ap3_sky_map/assets").mkdirs()
        File(packs, "ap3_sky_map/assets/sky-map.uab").writeBytes(ByteArray(40_000))
        System.setProperty("playcore.assetpacks.dir", packs.path)
        val files = tmp.newFolder("cdn")
        File(files, "v2.38.0").mkdirs()
        File(files, "v2.38.0/ocean-waves").writeBytes(ByteArray(50_000) { 7 })
        File(files, "v2.38.0/hero").writeBytes(ByteArray(1_000))
        server = LocalServer.start(files)
    }

    @After
    fun tearDown() {
        server.down()
        System.clearProperty("playcore.assetpacks.dir")
    }

    private fun awaitEnds(recorder: Recorder, vararg tags: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (tags.any { recorder.ends(it).isEmpty() } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadsFromAssetPacksOrTheCdnAndReportsMissingTags() {
        val app = RuntimeEnvironment.getApplication()
        val manager = ServiceLocator.from(app).get(AssetBundleService::class).assetBundleStore
        val recorder = Recorder()

        listOf("sky-map", "ocean-waves", "ocean-waves", "hero", "moon-dust").forEach {
            manager.download(it, recorder, null)
        }
        awaitEnds(recorder, "sky-map", "ocean-waves", "hero", "moon-dust")

        val packDir = File(app.filesDir, "assetpacks/ap3_sky_map/assets")
        assertEquals(listOf("success sky-map false $packDir"), recorder.ends("sky-map"))
        assertTrue(recorder.events.contains("progress sky-map false 40000/40000"))
        // Asked twice while pending: one download, one answer, at a path that exists.
        val cdnEnd = recorder.ends("ocean-waves").single()
        assertTrue(cdnEnd.startsWith("success ocean-waves true "))
        assertEquals(50_000L, File(cdnEnd.substringAfter(" true "), "ocean-waves.uab").length())
        assertTrue(recorder.events.contains("progress ocean-waves true 50000/50000"))
        // ap2_hero is shipped but cannot be delivered: the CDN serves it instead.
        val heroEnd = recorder.ends("hero").single()
        assertTrue(File(heroEnd.substringAfter(" true "), "hero.uab").exists())
        assertEquals(listOf("error moon-dust true -101"), recorder.ends("moon-dust"))
    }

    @Test
    fun packNamePatternMatchesApDigitsAndTheTagWithUnderscores() {
        val pattern = patternFor("sky-map")
        assertTrue(pattern.matches("ap3_sky_map"))
        assertTrue(pattern.matches("ap12_sky_map"))
        assertFalse(pattern.matches("ap_sky_map"))
        assertFalse(pattern.matches("ap3_sky_map_hd"))
        assertFalse(pattern.matches("xap3_sky_map"))
        assertTrue(AssetRepository.isAssetPack("sky-map"))
        assertFalse(AssetRepository.isAssetPack("ocean-waves"))
    }

    @Test
    fun errorsMapToTheirCodes() {
        fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))
        assertEquals(-101, DownloadError.fromThrowable(http(404)).errorCode)
        assertEquals(-101, DownloadError.fromThrowable(http(403)).errorCode)
        assertEquals(-105, DownloadError.fromThrowable(http(500)).errorCode)
        assertEquals(-102, DownloadError.fromThrowable(UnknownHostException("cdn")).errorCode)
        assertEquals(-401, DownloadError.fromThrowable(SSLHandshakeException("expired")).errorCode)
        val unexpected = DownloadError.fromThrowable(IOException("disk"))
        assertEquals(-107 to "disk", unexpected.errorCode to unexpected.message)
        val packFailure = DownloadError.AssetPackFailure(-6)
        assertEquals(5, packFailure.errorCode)
        assertTrue(packFailure.message.endsWith("Network Error"))
        assertTrue(DownloadError.AssetPackTransferFailure(-10).message.endsWith("No Free Space on device"))
        assertTrue(DownloadError.AssetPackTransferFailure(0).message.endsWith("Unknown Error"))
    }

    @Test
    fun withFallbackPassesNoFreeSpaceAndFallsBackOtherwise() {
        val recorder = Recorder()
        var fallbacks = 0
        val listener = recorder.withFallback { fallbacks++ }
        listener.onError("a", false, DownloadError.NoFreeSpace)
        listener.onError("a", false, DownloadError.ResourceNotFound)
        listener.onError("a", false, DownloadError.AssetPackFailure(-2))
        listener.onProgress("a", false, 1, 2)
        listener.onSuccess("a", false, "/p")
        assertEquals(2, fallbacks)
        assertEquals(listOf("error a false -400", "progress a false 1/2", "success a false /p"), recorder.events)
    }

    @Test
    fun copyReportsOnlyAfterEachFurtherPercent() {
        val dest = tmp.newFile()
        val reports = mutableListOf<Long>()
        runBlocking { ByteArrayInputStream(ByteArray(40_960)).copy(dest, 1_000_000) { reports += it } }
        assertEquals(listOf(16_384L, 32_768L), reports)
        assertEquals(40_960L, dest.length())
    }
}
