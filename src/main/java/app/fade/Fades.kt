/*
 * Function forms of the player fades that CyrelorPlayer calls with the player as an argument. seconds
 * is the fade length. fadeTo also starts playback, because its callers (first play,
 * resume, the crossfade's incoming player) rely on the fade-in to set playWhenReady.
 */
package app.fade

import android.os.Handler
import com.google.android.exoplayer2.ExoPlayer

fun fadeOut(player: ExoPlayer, seconds: Float, maxVolume: Float, timer: Handler, onFinish: () -> Unit = {}) =
    player.fadeOut(seconds, maxVolume, timer, onFinish)

fun fadeTo(
    player: ExoPlayer,
    seconds: Float,
    startVolume: Float,
    targetVolume: Float,
    maxVolume: Float,
    timer: Handler,
    onFinish: () -> Unit = {}
) = player.fadeToAndPlay(seconds, startVolume, targetVolume, maxVolume, timer, onFinish)
