/*
 * Connects host activity lifecycle events to the player. Every handler runs on the main thread,
 * and pendingResume records whether the host was paused or destroyed.
 */
package co.cyrelor.modules.player

import com.facebook.react.bridge.LifecycleEventListener
import app.playback.MainThreadDispatcher

class PlayerLifecycleListener(
    private val playerThread: MainThreadDispatcher,
    private val cyrelorPlayer: CyrelorPlayer
) : LifecycleEventListener {
    override fun onHostResume() {
        playerThread.runOnMainThread {
            // Resume acts only after a pause or destroy has set the flag. The flag is cleared
            // before fading in, so a repeated resume does nothing.
            if (!cyrelorPlayer.playerHelper.pendingResume) {
                return@runOnMainThread
            }
            cyrelorPlayer.playerHelper.pendingResume = false
            if (cyrelorPlayer.playerState.playerParams.backgroundMode != PlayerMode.SceneMode) {
                cyrelorPlayer.fadeIn()
            }
        }
    }

    override fun onHostPause() {
        playerThread.runOnMainThread {
            cyrelorPlayer.pause()
            cyrelorPlayer.playerHelper.pendingResume = true
        }
    }

    override fun onHostDestroy() {
        playerThread.runOnMainThread {
            cyrelorPlayer.stopPlayback()
            cyrelorPlayer.playerHelper.pendingResume = true
            // A safe call: if no service is bound, nothing is stopped.
            cyrelorPlayer.playerHelper.serviceBinder?.stopPlaybackService()
        }
    }
}
