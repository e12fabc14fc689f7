/*
 * Sets the keep-screen-on window flag and clears it later from the main thread. Each call cancels
 * the previously posted release before posting a new one, so only one release is ever pending.
 */
package app.unity

import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager

class ScreenWakeLock {
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Null until the first keepScreenOn call; afterwards it holds the latest posted release.
     */
    private var pendingRelease: Runnable? = null

    private fun clearKeepScreenOn(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Keeps the screen on for ten minutes, restarting the timeout on every call
    fun keepScreenOn(window: Window) {
        pendingRelease?.let { handler.removeCallbacks(it) }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        pendingRelease = Runnable { clearKeepScreenOn(window) }.also {
            // The delay is 600 * 1000 = 600,000 ms.
            handler.postDelayed(it, 600 * 1000)
        }
    }
}
