/*
 * Wires the media playback stack once per instance. A disk cache under the app cache directory
 * feeds an HTTP-backed data source chain into the ExoPlayer factory, while a media session, its
 * connector and a controller feed PlaybackController, and both end up in the public CyrelorPlayer.
 * Property initializers run top to bottom, so each property may only rely on those declared above
 * it.
 */
package app.player

import android.app.Application
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import app.cache.CachedDataSourceFactory
import app.dispatch.DispatcherProvider
import app.playback.DescriptionAdapter
import app.playback.SleepTimer
import app.playback.TimelineDescriptionAdapter
import co.cyrelor.modules.player.PlaybackController
import co.cyrelor.modules.player.PlayerController
import co.cyrelor.modules.player.CyrelorPlayer
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.Util
import java.io.File
import kotlinx.coroutines.CoroutineScope

class PlayerModule(
    private val context: Application,
    private val scope: CoroutineScope,
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * Built first because playerFactory(), called while initializing player, reaches it through
     * mediaSourceFactory() and cacheDataSourceFactory().
     */
    private val cache: Cache = SimpleCache(
        cacheDirectory(),
        cacheEvictor(),
        databaseProvider()
    )

    private val mediaSession = MediaSessionCompat(
        context,
        "channel_sample_player"
    )

    private val mediaSessionConnector = MediaSessionConnector(
        mediaSession
    )

    private val queueNavigator = TimelineDescriptionAdapter(
        mediaSessionConnector.mediaSession
    )

    /**
     * Must stay above playbackController: descriptionAdapter() reads this property while
     * playbackController is built, and it would still be null if declared later.
     */
    private val mediaController = MediaControllerCompat(
        context,
        mediaSessionConnector.mediaSession
    )

    private val playbackController = PlaybackController(
        context,
        mediaSessionConnector,
        queueNavigator,
        mediaController,
        descriptionAdapter()
    )

    private val sleepTimer = SleepTimer(context)
    private val playerController = PlayerController(sleepTimer)

    /**
     * The only public member; its factory argument is made here, so every cache-backed factory
     * below runs during construction.
     */
    val player = CyrelorPlayer(
        context,
        scope,
        playerFactory(),
        playerController,
        playbackController
    )

    /**
     * Each call returns a new factory, but all of them share the single cache field.
     */
    private fun cacheDataSourceFactory(): CachedDataSourceFactory = CachedDataSourceFactory(
        cache,
        upstreamFactory()
    )

    private fun cacheDirectory(): File = File(
        context.cacheDir,
        "media"
    )

    /**
     * 52428800 is 50 × 1024 × 1024 bytes.
     */
    private fun cacheEvictor(): CacheEvictor = LeastRecentlyUsedCacheEvictor(
        52428800L // 50 MiB
    )

    private fun databaseProvider(): DatabaseProvider = StandaloneDatabaseProvider(
        context
    )

    private fun upstreamFactory(): DataSource.Factory = DefaultDataSource.Factory(
        context,
        httpFactory()
    )

    private fun mediaSourceFactory(): MediaSource.Factory = DefaultMediaSourceFactory(
        cacheDataSourceFactory().create()
    )

    private fun descriptionAdapter(): PlayerNotificationManager.MediaDescriptionAdapter = DescriptionAdapter(
        mediaController,
        context,
        scope,
        dispatcherProvider
    )

    private fun playerFactory(): ExoPlayerFactory = ExoPlayerFactory(
        context,
        mediaSourceFactory()
    )

    /**
     * Requests carry the user agent from userAgent(); other settings keep the library defaults.
     */
    private fun httpFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent())
    }

    private fun userAgent(): String {
        return Util.getUserAgent(context, context.packageName)
    }
}
