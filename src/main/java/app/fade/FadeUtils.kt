/*
 * Runs volume fades by reposting one Runnable on a Handler at a fixed rate until a computed step
 * count is reached. fadeVolume computes each step's level from curve progress and passes it to setVolume.
 * fadeTo and fadeOut first clear every pending callback and message on the handler. fadeToAndPlay
 * calls setPlayWhenReady(true) before delegating to fadeTo.
 */
package app.fade

import android.os.Handler
import com.google.android.exoplayer2.ExoPlayer
import kotlin.math.abs
import kotlin.math.exp

fun ExoPlayer.fadeVolume(
    initialVolume: Float,
    targetVolume: Float,
    maxVolume: Float,
    fadeTime: Float,
    logVolume: Float = 2f,
    timeInterval: Float = 30f, /* volume steps/s */
    fadeHandler: Handler,
    onFinishFadeCallback: () -> Unit
) {
    fadeHandler.post(object : Runnable {
        // The step counter lives in the Runnable, so it persists across reposts; it starts at
        // zero.
        var steps = 0f
        override fun run() {
            val playerDuration = this@fadeVolume.duration
            // A negative duration is retried every 500 ms without advancing steps.
            if (playerDuration < 0) {
                fadeHandler.postDelayed(this, 500)
                return
            }
            // Fade length is capped by the remaining time, converted from ms to seconds. For
            // example, fadeTime 5 with 2000 ms remaining at 30 steps/s gives min(5, 2) * 30 = 60
            // steps.
            val totalVolSteps =
                minOf(fadeTime, abs((playerDuration - this@fadeVolume.currentPosition) / 1000f)) /* seconds */ * timeInterval
            val progress =
                minOf((steps / totalVolSteps).coerceAtLeast(0f), 1f)

            val target = targetVolume.coerceAtMost(maxVolume)
            // The fade-in curve progress*exp(logVolume*(progress-1)) runs from 0 to 1. With
            // logVolume 2 at progress 0.5 it is 0.5*e^-1 ≈ 0.18, so the volume rises slowly and
            // then quickly.
            val vol = if (initialVolume < target) { // Fade-in
                initialVolume + (target - initialVolume) * (progress * exp(logVolume * (progress - 1)))
            } else { // Fade-out
                // The fade-out curve (1-progress)*exp(-logVolume*progress) runs from 1 to 0. At
                // progress 0.5 it is ≈ 0.18, so most of the drop happens early.
                target + (initialVolume - target) * ((1 - progress) * exp(-logVolume * progress))
            }
            this@fadeVolume.volume = vol
            steps++
            if (steps <= totalVolSteps) {
                fadeHandler.postDelayed(this, (1 / timeInterval * 1000).toLong())
            } else {
                onFinishFadeCallback()
            }
        }
    })
}

fun ExoPlayer.fadeTo(
    maxSeconds: Float,
    startVolume: Float,
    targetVolume: Float,
    maxVolume: Float,
    fadeHandler: Handler,
    onFinishFadeCallback: () -> Unit
) {
    // Cancels an earlier fade's runnable posted on this handler before the new one starts.
    fadeHandler.removeCallbacksAndMessages(null)
    fadeVolume(
        initialVolume = startVolume,
        targetVolume = targetVolume,
        maxVolume = maxVolume,
        fadeTime = maxSeconds,
        fadeHandler = fadeHandler,
        onFinishFadeCallback = onFinishFadeCallback
    )
}

fun ExoPlayer.fadeOut(
    maxSeconds: Float,
    maxVolume: Float,
    fadeHandler: Handler,
    onFinishFadeCallback: () -> Unit
) {
    fadeHandler.removeCallbacksAndMessages(null)
    // The target is min(0, maxVolume), starting from the current volume.
    fadeVolume(
        initialVolume = volume,
        targetVolume = 0f,
        maxVolume = maxVolume,
        fadeTime = maxSeconds,
        fadeHandler = fadeHandler,
        onFinishFadeCallback = onFinishFadeCallback
    )
}

/**
 * The startVolume default reads the volume at call time, not at declaration.
 */
fun ExoPlayer.fadeToAndPlay(
    maxSeconds: Float,
    startVolume: Float = volume,
    targetVolume: Float,
    maxVolume: Float,
    fadeHandler: Handler,
    onFinishFadeCallback: () -> Unit = {}
) {
    playWhenReady = true
    fadeTo(
        maxSeconds = maxSeconds,
        startVolume = startVolume,
        targetVolume = targetVolume,
        maxVolume = maxVolume,
        fadeHandler = fadeHandler,
        onFinishFadeCallback = onFinishFadeCallback
    )
}
