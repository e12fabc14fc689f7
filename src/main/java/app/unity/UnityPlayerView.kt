/*
 * Hosts a UnityPlayer inside a FrameLayout and forwards configuration and window-focus changes to
 * it. setView stores the player and passes this view to UnityUtils.d. Until setView runs, or after
 * null is set, the forwarded events are dropped.
 */
package app.unity

import android.content.Context
import android.content.res.Configuration
import android.widget.FrameLayout
import com.reactnative.unity.view.UnityUtils
import com.unity3d.player.UnityPlayer

class UnityPlayerView(context: Context) : FrameLayout(context) {

    private var unityPlayer: UnityPlayer? = null

    fun setView(unityPlayer: UnityPlayer?) {
        this.unityPlayer = unityPlayer
        UnityUtils.d(this)
    }

    fun getView() = unityPlayer

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The super call runs first, so the FrameLayout handles the change before the player does.
        super.onConfigurationChanged(newConfig)
        unityPlayer?.configurationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        unityPlayer?.windowFocusChanged(hasWindowFocus)
    }
}
