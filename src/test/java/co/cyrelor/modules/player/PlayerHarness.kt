/*
 * Drives the player's React Native module under Robolectric the way JavaScript would, and records
 * what comes back. Construction takes the React context that MainApplication has already built,
 * marks the host resumed, and hooks every JavaScript event into events as a name and a plain map.
 * promise() appends each resolved value, or "reject " plus the error message, to results. Tests
 * call init() before play() so that the ids a and b exist in the catalogue. Each call then
 * advances virtual time through pass(), so loopers deliver the queued work before assertions read
 * events, results or player.
 */
package co.cyrelor.modules.player

import android.os.SystemClock
import app.player.PlayerModule
import co.cyrelor.MainApplication
import co.cyrelor.modules.ivan.IvanModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.exoplayer2.Player
import locator.ServiceLocator
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The app as MainApplication builds it, BRTIvanModule as JavaScript reaches it, and what JavaScript hears. */
open class PlayerHarness {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    private val manager = app.reactNativeHost.reactInstanceManager
    /**
     * currentReactContext is set only once the instance manager has created a context, and the !!
     * makes the harness fail at construction otherwise.
     */
    val reactContext = manager.currentReactContext!!
    val module = manager.getNativeModule("BRTIvanModule") as IvanModule
    /**
     * This is a getter, not a stored value: each read looks up PlayerModule again, so tests always
     * see the CyrelorPlayer the locator holds at that moment.
     */
    val player: CyrelorPlayer get() = ServiceLocator.from(app).get(PlayerModule::class).player
    /**
     * Every event JavaScript would receive, in arrival order; names() and last() read from this
     * list.
     */
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * One entry per settled promise, in settle order: the resolved value, or a "reject <message>"
     * string.
     */
    val results = mutableListOf<Any?>()

    init {
        reactContext.onHostResume(null)
        reactContext.addJSEventListener { name, data -> events += name to (data as ReadableMap).toHashMap() }
    }

    /**
     * Resolve keeps the first argument; reject keeps only the message of the error map, so results
     * stays a flat list a test can compare whole.
     */
    fun promise() = PromiseImpl({ results += it[0] }, { results += "reject " + (it[0] as ReadableMap).getString("message") })

    fun names() = events.map { it.first }

    /**
     * Throws NoSuchElementException when no event of that name arrived, which fails the test at
     * once.
     */
    fun last(name: String) = events.last { it.first == name }.second

    /**
     * Lets ms of virtual time pass, running every looper (ExoPlayer's own included) at each task's time.
     * The loader's plain threads run in real time: while a track loads (up to 20 s), virtual time goes no
     * faster than real time and does not count.
     */
    fun pass(ms: Long) {
        // A short real-time pause first, so threads started by the preceding call can run before
        // the loop inspects the loopers.
        Thread.sleep(20)
        var end = SystemClock.uptimeMillis() + ms
        var loadingMs = 0L
        while (true) {
            // runCatching skips any looper whose idle throws, so one failing looper does not end
            // the pass.
            for (looper in ShadowLooper.getAllLoopers()) runCatching { shadowOf(looper).idle() }
            val now = SystemClock.uptimeMillis()
            // The next wake-up is the earliest task time strictly after now across all loopers,
            // capped at end; with nothing scheduled it is end itself.
            val next = ShadowLooper.getAllLoopers().mapNotNull { runCatching { shadowOf(it).nextScheduledTaskTime.toMillis() }.getOrNull() }
                .filter { it > now }.fold(end) { a, b -> minOf(a, b) }
            // For example, with end 100 ms away and a task due in 30 ms, the clock jumps 30 ms and
            // the loop runs again; it stops once nothing remains before end.
            if (next <= now) break
            // Real-time waiting is granted only while the active player is buffering and the 20 s
            // allowance is not spent; a player that cannot be read counts as not loading.
            val loading = loadingMs < 20_000 &&
                runCatching { player.activePlayer.playbackState == Player.STATE_BUFFERING }.getOrDefault(false)
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - now))
            if (loading) {
                Thread.sleep(next - now)
                // Moving end by the same step keeps loading time out of the requested ms:
                // pass(100) with 40 ms of buffering ends after 140 ms of virtual time.
                end += next - now
                loadingMs += next - now
            } else {
                Thread.sleep(1)
            }
        }
    }

    /**
     * Loads a two-track catalogue, with ids a and b both on tone.wav and a music volume of 0.8.
     * loop and sleepTimer pass through unchecked, so tests can feed invalid values.
     */
    fun init(loop: String = "IMODULE_LOOP_NONE", sleepTimer: Double = 600.0) {
        val tracks = WritableNativeMap()
        for (id in listOf("a", "b")) tracks.putMap(id, WritableNativeMap().apply {
            putString("name", "Track $id"); putString("author", "Cyrelor")
            putString("analyticsName", id); putString("filename", "tone.wav")
        })
        module.init(WritableNativeMap().apply {
            putMap("tracks", tracks); putString("loopState", loop)
            putDouble("musicVolume", 0.8); putDouble("sleepTimer", sleepTimer)
        }, promise())
        pass(100)
    }

    fun play(vararg ids: String, index: Int = 0, mode: String = "IMODULE_MODE_TRACK", at: Long = 2000) {
        // Sends the ids as a JavaScript array with the given start index and mode, then lets at ms
        // pass so loading and the fade-in can progress before the caller asserts.
        module.playTracks(WritableNativeArray().apply { ids.forEach { pushString(it) } }, index, 0, mode, null, promise())
        pass(at)
    }
}
