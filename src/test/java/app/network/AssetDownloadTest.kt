/*
 * Tests asset bundle loading through the React module: tags come from a temporary asset pack
 * folder or from a local HTTP server, and results arrive as recorded JavaScript events. Other
 * tests check the pack name pattern, the mapping of failures to error codes, the fallback listener
 * and the progress reports of copy. setUp builds both folders and starts the server before each
 * test, and tearDown stops it and clears the system property. Downloads run off the main thread,
 * so the waits idle the main looper and sleep in turn until events arrive or a deadline passes.
 */
package app.network

import app.utils.copy
import co.cyrelor.modules.ModulesTestBase
import co.cyrelor.modules.assetbundle.AssetBundleModule
import host.runner.ScriptRunner
import host.server.LocalServer
import kotlinx.coroutines.runBlocking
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
import retrofit2.HttpException
import retrofit2.Response
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

@RunWith(RobolectricTestRunner::class)
class AssetDownloadTest : ModulesTestBase() {

    /**
     * Each test gets fresh folders, deleted after it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: LocalServer

    /** Records every callback as "event tag fallback detail". */
    private class Recorder : DownloadListener {
        /**
         * add appends under a lock on this list, so callbacks from several threads cannot
         * interleave writes.
         */
        val events = mutableListOf<String>()
        override fun onProgress(tagId: String, preloading: Boolean, downloadedBytes: Long, totalBytes: Long) =
            add("progress $tagId $preloading $downloadedBytes/$totalBytes")
        override fun onSuccess(tagId: String, preloading: Boolean, assetPackPath: String) =
            add("success $tagId $preloading $assetPackPath")
        override fun onError(tagId: String, preloading: Boolean, error: DownloadError) =
            add("error $tagId $preloading ${error.errorCode}")
        private fun add(event: String) = synchronized(events) { events += event }
    }

    @Before
    fun setUp() {
        // Only sky-map has an asset pack here; the test expects it delivered under the app's files
        // directory, not read in place.
        val packs = tmp.newFolder("packs")
        File(packs, "ap3_sky_map/assets").mkdirs()
        File(packs, "ap3_sky_map/assets/sky-map.uab").writeBytes(ByteArray(40_000))
        System.setProperty("playcore.assetpacks.dir", packs.path)
        // ocean-waves is 50,000 bytes and hero 1,000; moon-dust is neither here nor in the packs,
        // so it must end in an error.
        val files = tmp.newFolder("cdn")
        File(files, "v2.38.0").mkdirs()
        File(files, "v2.38.0/ocean-waves").writeBytes(ByteArray(50_000) { 7 })
        File(files, "v2.38.0/hero").writeBytes(ByteArray(1_000))
        server = LocalServer.start(files)
    }

    @After
    fun tearDown() {
        // Stopping the server lets the next test's setUp start a new one on its own folder.
        server.down()
        System.clearProperty("playcore.assetpacks.dir")
    }

    /** The tag's events onLoaded and onLoadingError, as JavaScript gets them. */
    private fun ends(tagId: String) = synchronized(events) {
        // Only events of the given tag are kept, in arrival order, which the offline test relies
        // on.
        events.filter { (name, data) -> name != "onProgress" && (data as Map<*, *>)["tagId"] == tagId }
    }

    @Test
    fun getAssetBundlePathLoadsFromAssetPacksOrTheCdnAndReportsMissingTags() {
        val bundles: AssetBundleModule = module("RNAssetBundle")
        // ocean-waves is asked for twice before either request has an answer.
        listOf("sky-map", "ocean-waves", "ocean-waves", "hero", "moon-dust").forEach { bundles.getAssetBundlePath(it, 0) }
        // The loop ends when each distinct tag has an end or after 10 s; a timeout does not fail
        // here, the assertions below do.
        val deadline = System.currentTimeMillis() + 10_000
        while (listOf("sky-map", "ocean-waves", "hero", "moon-dust").any { ends(it).isEmpty() } && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        idle()

        // single() fails on zero ends or on more than one, so the duplicate ocean-waves request
        // must yield exactly one answer.
        fun loaded(tagId: String) = ends(tagId).single().let { (name, data) ->
            assertEquals("onLoaded", name)
            data as Map<*, *>
        }
        val packPath = File(app.filesDir, "assetpacks/ap3_sky_map/assets/sky-map.uab").path
        assertEquals(mapOf("tagId" to "sky-map", "path" to packPath, "isFallbackResource" to false,
            "paths" to mapOf("unity.assetbundle" to packPath)), loaded("sky-map"))
        val progress = eventsNamed("onProgress").map { it as Map<*, *> }
        assertTrue(progress.contains(mapOf("tagId" to "sky-map", "progress" to 1.0, "isFallbackResource" to false)))
        // Asked twice while pending: one download, one answer, at a path that exists.
        val cdn = loaded("ocean-waves")
        assertEquals(true, cdn["isFallbackResource"])
        // The length equals the 50,000 bytes written in setUp, so the whole file was copied.
        assertEquals(50_000L, File(cdn["path"] as String).length())
        assertTrue(progress.contains(mapOf("tagId" to "ocean-waves", "progress" to 1.0, "isFallbackResource" to true)))
        // ap2_hero is shipped but cannot be delivered: the CDN serves it instead.
        assertTrue(File(loaded("hero")["path"] as String).exists())
        val (name, error) = ends("moon-dust").single()
        // Numbers reach JavaScript as Double, hence -101.0, the same code that an HTTP 404 maps
        // to; moon-dust is reported as a fallback resource.
        assertEquals("onLoadingError" to listOf(-101.0, true), name to listOf("errorCode", "isFallbackResource").map { (error as Map<*, *>)[it] })
    }

    @Test
    fun aTagAskedForOfflineLoadsAgainOnlyOnTheFirstConnection() {
        val bundles: AssetBundleModule = module("RNAssetBundle")
        ScriptRunner.network(app, "none")
        server.down()
        bundles.getAssetBundlePath("ocean-waves", 0)
        // With no network and the server down, the first request ends in an error.
        awaitEnds("ocean-waves", 1)
        server.up()
        ScriptRunner.network(app, "cellular")
        awaitEnds("ocean-waves", 2)
        ScriptRunner.network(app, "none")
        ScriptRunner.network(app, "wifi")
        // Only two ends ever arrive, so this wait runs its full 3 s and shows that a second
        // connection loads nothing more.
        awaitEnds("ocean-waves", 3)
        assertEquals(listOf("onLoadingError", "onLoaded"), ends("ocean-waves").map { it.first })
    }

    /** Lets the loopers and the download threads run until the tag has [count] ends, or for at most 3 s. */
    private fun awaitEnds(tagId: String, count: Int) {
        // Returns quietly on timeout; the caller's assertions then fail.
        val deadline = System.currentTimeMillis() + 3_000
        while (ends(tagId).size < count && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun packNamePatternMatchesApDigitsAndTheWholeTagWithUnderscores() {
        // The tag's hyphen becomes an underscore; any digits follow ap, but nothing may follow the
        // tag.
        val pattern = patternFor("sky-map")
        assertTrue(pattern.matches("ap12_sky_map"))
        assertFalse(pattern.matches("ap3_sky_map_hd"))
    }

    @Test
    fun errorsMapToTheirCodes() {
        // Builds an HttpException of the given status with an empty body.
        fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))
        assertEquals(-101, DownloadError.fromThrowable(http(404)).errorCode)
        assertEquals(-105, DownloadError.fromThrowable(http(500)).errorCode)
        assertEquals(-102, DownloadError.fromThrowable(UnknownHostException("cdn")).errorCode)
        assertEquals(-401, DownloadError.fromThrowable(SSLHandshakeException("expired")).errorCode)
        val unexpected = DownloadError.fromThrowable(IOException("disk"))
        // An unmapped throwable keeps its own message under -107.
        assertEquals(-107 to "disk", unexpected.errorCode to unexpected.message)
        val packFailure = DownloadError.AssetPackFailure(-6)
        // The pack's code is translated, not passed through: -6 gives 5.
        assertEquals(5, packFailure.errorCode)
        assertTrue(packFailure.message.endsWith("Network Error"))
        assertTrue(DownloadError.AssetPackTransferFailure(-10).message.endsWith("No Free Space on device"))
        // An unlisted transfer code such as 0 falls back to the unknown message.
        assertTrue(DownloadError.AssetPackTransferFailure(0).message.endsWith("Unknown Error"))
    }

    @Test
    fun withFallbackPassesNoFreeSpaceAndFallsBackOtherwise() {
        // NoFreeSpace (-400) reaches the recorder, while ResourceNotFound runs the fallback and is
        // not recorded; progress and success pass straight through.
        val recorder = Recorder()
        var fallbacks = 0
        val listener = recorder.withFallback { fallbacks++ }
        listener.onError("a", false, DownloadError.NoFreeSpace)
        listener.onError("a", false, DownloadError.ResourceNotFound)
        listener.onProgress("a", false, 1, 2)
        listener.onSuccess("a", false, "/p")
        assertEquals(1, fallbacks)
        assertEquals(listOf("error a false -400", "progress a false 1/2", "success a false /p"), recorder.events)
    }

    @Test
    fun copyReportsOnlyAfterEachFurtherPercent() {
        val dest = tmp.newFile()
        val reports = mutableListOf<Long>()
        // With a declared total of 1,000,000 bytes, one percent is 10,000 bytes; the reports are
        // the counts after 16,384 and 32,768 bytes, and the final 40,960 is not among them.
        runBlocking { ByteArrayInputStream(ByteArray(40_960)).copy(dest, 1_000_000) { reports += it } }
        assertEquals(listOf(16_384L, 32_768L), reports)
        assertEquals(40_960L, dest.length())
    }
}
