/*
 * Creates a new ExoPlayer on each call, built with the injected media source factory and running
 * on the main looper, with seek-back and seek-forward steps of 15 seconds.
 */
package app.player

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.MediaSource

class ExoPlayerFactory(
    private val context: Context,
    private val mediaSourceFactory: MediaSource.Factory,
) {
    
    fun createPlayer(): ExoPlayer {
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLooper(context.mainLooper)
            .setSeekBackIncrementMs(15000)
            .setSeekForwardIncrementMs(15000)
            .build()
    }
    
}
