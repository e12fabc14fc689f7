/*
 * Posts callbacks to the main looper, so they always run later on the main thread, even when the
 * caller is already on it.
 */
package app.playback

import android.content.Context
import android.os.Handler

class MainThreadDispatcher(context: Context) {
    private val handler = Handler(context.mainLooper)

    fun runOnMainThread(callback: () -> Unit) {
        handler.post { callback() }
    }
}
