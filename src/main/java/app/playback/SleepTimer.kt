/*
 * Counts down a sleep duration in one-second ticks and then runs a callback. Whole-second progress
 * events are sent to the React context, and the remaining time is recorded, but only while the app
 * is resumed or in the final second. A later start call without an argument continues from that
 * recorded time, or else uses the default duration.
 */
package app.playback

import android.content.Context
import android.os.CountDownTimer
import app.utils.getReactContext
import app.utils.sendMapEvent
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState

class SleepTimer(
    private val context: Context
) {

    private var remainingMillis: Long = 0L
    private var timer: CountDownTimer? = null
    private var defaultDurationMillis = 0L

    fun clearRemainingMillis(){
        remainingMillis = 0L;
    }

    /**
     * Unlike stop, this keeps remainingMillis, so start can resume from it.
     */
    fun cancelTimer(){
        timer?.cancel()
    }

    fun setDefaultDurationMillis(ms: Long){
        defaultDurationMillis = ms
    }

    private class SleepCountDownTimer(
        millisInFuture: Long,
        private val sleepTimer: SleepTimer,
        private val callback: () -> Unit
    ) : CountDownTimer(millisInFuture, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            val context: ReactContext? = getReactContext(sleepTimer.context)
            val lifecycleState = context?.lifecycleState
            val appOnForeground = lifecycleState == LifecycleState.RESUMED
            // In the background nothing is recorded, so resuming restarts from the last foreground
            // value.
            if(appOnForeground || millisUntilFinished <= 1000) {
                sleepTimer.remainingMillis = millisUntilFinished
                // Integer division truncates, so 4500 ms left is reported as 4.
                val time = (millisUntilFinished / 1000).toInt()
                context?.let {
                    it.sendMapEvent("IM_SLEEP_TIMER_PROGRESS", mapOf(
                        "sleepTimerProgress" to time
                    ))
                }
            }
        }

        override fun onFinish() {
            sleepTimer.remainingMillis = 0L
            sleepTimer.timer?.cancel()
            callback()
        }
    }

    /**
     * The default is evaluated at each call. For example, with remainingMillis 0 and a default of
     * 600000, the timer runs for ten minutes.
     */
    fun start(millisInFuture: Long = if(remainingMillis == 0L) defaultDurationMillis else remainingMillis, callback: () -> Unit){
        timer?.cancel()

        // The old timer is already cancelled, so a zero or negative duration leaves no timer
        // running.
        if(millisInFuture <= 0){
            return
        }

        timer = SleepCountDownTimer(millisInFuture, this, callback).start()
    }

    fun stop() {
        timer?.cancel()
        remainingMillis = 0L
    }
}
