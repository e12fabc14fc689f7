/*
 * Exposes a React Native bridge module that forwards JavaScript calls to one shared player and
 * posts every call body through a MainThreadDispatcher. `init` must run first. It parses the
 * config into a map of `Track` values keyed by id, and it stores the repeat mode, maximum volume
 * and sleep timer in the player state. It then registers a playback handler that attaches the
 * player to the helper, or detaches it, according to the current playlist's background mode. Later
 * calls such as `playTracks` read that track map, and most calls resolve true on success or reject
 * with the caught exception.
 */
package co.cyrelor.modules.ivan

import app.player.PlayerModule
import app.playback.MainThreadDispatcher
import app.playback.Track
import app.utils.toWritableMap
import co.cyrelor.modules.player.PlayerMode
import co.cyrelor.modules.player.Playlist
import co.cyrelor.modules.player.RepeatMode
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

@Suppress("unused")
class IvanModule(context: ReactApplicationContext, playerModule: PlayerModule) : ReactContextBaseJavaModule(context) {

    /** CYRELOR PLAYER ****/
    val cyrelorPlayer = playerModule.player
    // all player calls are posted through this dispatcher
    private val playerThread = MainThreadDispatcher(context)

    /**
     * MODE CALLS
     */
    @ReactMethod
    fun enterEscape() = playerThread.runOnMainThread {
        // The background mode is set to SceneMode before the volume fade and stop, and there is no
        // promise, so JavaScript gets neither a result nor an error.
        cyrelorPlayer.playerState.setBackgroundMode(PlayerMode.SceneMode)
        cyrelorPlayer.fadeOutAndPause(2.8f)
        cyrelorPlayer.stopPlayback()
    }

    /**
     * CALLS
     */
    @ReactMethod
    fun pause(promise: Promise) = playerThread.runOnMainThread {
        // Resolves true once `pause` returns; this body has no try/catch.
        cyrelorPlayer.pause()
        promise.resolve(true)
    }
    /**
     * Resolves null on success, where the other calls resolve true.
     */
    @ReactMethod
    fun stop(promise: Promise) = playerThread.runOnMainThread {
        try {
            cyrelorPlayer.stopPlayback()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
    /**
     * Delegates to `fadeIn` and resolves true.
     */
    @ReactMethod
    fun resume(promise: Promise) = playerThread.runOnMainThread {
        try {
            cyrelorPlayer.fadeIn()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * The suppression covers the generic casts on the values that `toHashMap` returns.
     */
    @Suppress("UNCHECKED_CAST")
    @ReactMethod
    fun init(config: ReadableMap, promise: Promise) = playerThread.runOnMainThread {
        try {
            // React Native numbers arrive as Double in this map, which is why the numeric settings
            // below are cast to Double and then converted.
            val ivanConfig = config.toHashMap()

            // Expects `tracks` to be an object keyed by track id whose values hold the string
            // fields name, author, analyticsName and filename. A missing key or a wrong type
            // throws inside the try, and the promise is rejected.
            val tracksMap = (ivanConfig["tracks"] as Map<String, Any>)
            val tracks = tracksMap.map {
                val trackId = it.key
                val trackData = it.value as Map<String, Any>

                // The map key is also stored in the `Track`, so map keys and `trackId` values
                // always match.
                return@map trackId to Track(
                    id = trackId,
                    name = trackData["name"] as String,
                    author = trackData["author"] as String,
                    analyticsName = trackData["analyticsName"] as String,
                    path = trackData["filename"] as String
                )
            }.toMap()

            // initialize
            cyrelorPlayer.playerState.tracks = tracks
            cyrelorPlayer.playerState.setRepeatMode(RepeatMode.parse(ivanConfig["loopState"] as String))
            // Example: a musicVolume of 0.8 becomes 0.8f.
            cyrelorPlayer.playerState.setMaxVolume((ivanConfig["musicVolume"] as Double).toFloat())
            // `toInt` truncates, so a sleepTimer of 15.9 becomes 15.
            cyrelorPlayer.playerState.setSleepTimer((ivanConfig["sleepTimer"] as Double).toInt())
            // register player
            cyrelorPlayer.playerHelper.initialize(onLoaded = { playerHelper ->
                cyrelorPlayer.setReadyCallback { player ->
                    // setup output/handler
                    val outputMode = cyrelorPlayer.playerState.playlist.backgroundMode
                    // The handler reads the background mode each time it runs. UiMode and
                    // SceneMode detach the player, TrackMode attaches it, AudioStoryMode attaches
                    // it with the flag true, and any other mode leaves the helper unchanged.
                    if (outputMode == PlayerMode.UiMode || outputMode == PlayerMode.SceneMode) {
                        playerHelper.setPlayer(null)
                    } else if (outputMode == PlayerMode.TrackMode) {
                        playerHelper.setPlayer(player)
                    } else if (outputMode == PlayerMode.AudioStoryMode) {
                        playerHelper.setPlayer(player, true)
                    }
                }

                promise.resolve(true)
            })
        } catch (e: Exception) {
            // State set before a failing cast stays applied; for example, the tracks are already
            // stored if `loopState` is not a string.
            promise.reject(e)
        }
    }

    @ReactMethod
    fun playTracks(trackIds: ReadableArray, startIndex: Int, timestamp: Int, mode: String, artwork: String?, promise: Promise) = playerThread.runOnMainThread {
        try {
            // Unknown ids are dropped, so `startIndex` indexes the filtered list: ids [a, x, b]
            // with x unknown give [a, b], and index 1 then selects b.
            val tracks = trackIds.toArrayList().mapNotNull { trackId ->
                cyrelorPlayer.playerState.tracks[trackId as String]
            }

            // The playlist's background mode is what the handler registered in `init` reads to
            // attach or detach the player.
            val newPlaylist = Playlist(
                tracks = tracks,
                backgroundMode = PlayerMode.parse(mode),
                artwork = artwork
            )
            cyrelorPlayer.setPlaylist(newPlaylist, startIndex, timestamp)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Delegates to `restartOrPrevious`.
     */
    @ReactMethod
    fun playPrev(promise: Promise) = playerThread.runOnMainThread {
        try {
            cyrelorPlayer.restartOrPrevious()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
    /**
     * Delegates to `skipNext`.
     */
    @ReactMethod
    fun playNext(promise: Promise) = playerThread.runOnMainThread {
        try {
            cyrelorPlayer.skipNext()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
    @ReactMethod
    fun setCurrentTime(seconds: Int, promise: Promise) = playerThread.runOnMainThread {
        try {
            // Multiplying as Long avoids Int overflow. With Int arithmetic, 3,000,000 s would
            // exceed 2,147,483,647 ms; as Long it gives 3,000,000,000 ms.
            val seekToMs = seconds.toLong() * 1000
            cyrelorPlayer.seekTo(seekToMs)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
    @ReactMethod
    fun setMaxVolume(value: Float, promise: Promise) = playerThread.runOnMainThread {
        try {
            // Stores the value in the player state and also applies it to the player at once.
            cyrelorPlayer.playerState.setMaxVolume(value)
            cyrelorPlayer.setPlayerVolume(value)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
    @ReactMethod
    fun setSleepTimer(seconds: Int, promise: Promise) = playerThread.runOnMainThread {
        try {
            // Goes through the player here, while `init` sets the timer only on the player state.
            cyrelorPlayer.setSleepTimer(seconds)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
    @ReactMethod
    fun setLoop(loop: String, promise: Promise) = playerThread.runOnMainThread {
        try {
            // Updates only the player state; the player itself is not called.
            cyrelorPlayer.playerState.setRepeatMode(RepeatMode.parse(loop))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
    @ReactMethod
    fun setMode(mode: String, promise: Promise) = playerThread.runOnMainThread {
        try {
            // The mode changes only while the player is inactive. The promise resolves true when
            // the change was applied and false when the player was active.
            if (!cyrelorPlayer.playerState.isActive) {
                val newMode = PlayerMode.parse(mode)
                cyrelorPlayer.playerState.setBackgroundMode(newMode)
            }
            promise.resolve(!cyrelorPlayer.playerState.isActive)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getProps(promise: Promise) = playerThread.runOnMainThread {
        // `toWritableMap` converts the props into a form the bridge can pass to JavaScript.
        val props = cyrelorPlayer.playerState.playerParams.toMap().toWritableMap()
        promise.resolve(props)
    }

    /**
     * Only the mode and loop constants are exported through `getConstants`; the event names are
     * not.
     */
    companion object {
        // MODES
        const val IMODULE_MODE_UI = "IMODULE_MODE_UI"
        const val IMODULE_MODE_TRACK = "IMODULE_MODE_TRACK"
        const val IMODULE_MODE_SCENE = "IMODULE_MODE_SCENE"
        const val IMODULE_MODE_AUDIOSTORY = "IMODULE_MODE_AUDIOSTORY"

        // LOOP STATES
        const val IMODULE_LOOP_NONE = "IMODULE_LOOP_NONE"
        const val IMODULE_LOOP_ONE = "IMODULE_LOOP_ONE"
        const val IMODULE_LOOP_ALL = "IMODULE_LOOP_ALL"

        // EVENT NAMES
        const val IM_TRACK_LOAD_START = "IM_TRACK_LOAD_START"
        const val IM_TRACK_LOAD_COMPLETE = "IM_TRACK_LOAD_COMPLETE"
        const val IM_TRACK_LOAD_ERROR = "IM_TRACK_LOAD_ERROR"
        const val IM_PLAYER_TRACK_PROGRESS = "IM_PLAYER_TRACK_PROGRESS"
        const val IM_PLAYER_TRACK_CHANGED = "IM_PLAYER_TRACK_CHANGED"
        const val IM_PLAYER_TRACK_PLAY_ERROR = "IM_PLAYER_TRACK_PLAY_ERROR"
        const val IM_PLAYER_TRACK_PLAY = "IM_PLAYER_TRACK_PLAY"
        const val IM_PLAYER_TRACK_PAUSE = "IM_PLAYER_TRACK_PAUSE"
        const val IM_PLAYER_TRACK_STOP = "IM_PLAYER_TRACK_STOP"
        const val IM_SLEEP_TIMER_PROGRESS = "IM_SLEEP_TIMER_PROGRESS"
        const val IM_PROPS_CHANGED = "IM_PROPS_CHANGED"
    }

    /**
     * JavaScript looks up the module under this name.
     */
    override fun getName() = "BRTIvanModule"
    /**
     * Each key equals its value, so JavaScript can pass these strings straight back to `setMode`,
     * `setLoop` and `playTracks`.
     */
    override fun getConstants(): Map<String, Any> = mapOf(
        "IMODULE_MODE_UI" to IMODULE_MODE_UI,
        "IMODULE_MODE_TRACK" to IMODULE_MODE_TRACK,
        "IMODULE_MODE_SCENE" to IMODULE_MODE_SCENE,
        "IMODULE_MODE_AUDIOSTORY" to IMODULE_MODE_AUDIOSTORY,
        "IMODULE_LOOP_NONE" to IMODULE_LOOP_NONE,
        "IMODULE_LOOP_ONE" to IMODULE_LOOP_ONE,
        "IMODULE_LOOP_ALL" to IMODULE_LOOP_ALL
    )
}
