/*
 * Turns a Playlist into one ExoPlayer ConcatenatingMediaSource whose children keep the track
 * order, each tagged with that track's MediaMetadataCompat. For each track the source is a bundled
 * asset, a file already in the external cache dir, or a remote URL built from the repository's
 * base URL. Only remote tracks go through the lazily built disk cache.
 */
package co.cyrelor.modules.ivan

import android.net.Uri
import co.cyrelor.R
import co.cyrelor.assetpacks.RepositoryHolder
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File

class MediaSourceFactory(private val context: ReactApplicationContext) {
    private val remoteUrlSource = RepositoryHolder.getRepository(context)
    private val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))
    /**
     * Built on first use, so the SimpleCache and its database are created only once a remote track
     * is seen.
     */
    private val cacheDataSourceFactory: DataSource.Factory by lazy {
        val cacheDir = File(context.externalCacheDir, "media")
        // The evictor caps the cache at 100 * 1024 * 1024 = 104,857,600 bytes and drops the least
        // recently used data first.
        val cacheEvictor = LeastRecentlyUsedCacheEvictor((100 * 1024 * 1024).toLong())
        val databaseProvider = ExoDatabaseProvider(context)
        val simpleCache = SimpleCache(cacheDir, cacheEvictor, databaseProvider)
        CacheDataSourceFactory(
            simpleCache,
            DefaultHttpDataSourceFactory(userAgent)
        )
    }
    private val httpDataSourceFactory: DataSource.Factory by lazy {
        DefaultDataSourceFactory(context, userAgent)
    }

    fun createMediaSource(playlist: Playlist): ConcatenatingMediaSource {
        val factories = playlist.tracks.map{
            val metadata = it.toMediaMetadata(playlist.artwork)
            // Branch order matters: embedded wins even when a local file exists, and the remote
            // branch is reached only when the file is absent. Example: a non-embedded path a/b.mp3
            // with no local file becomes <baseUrl>/a/b.mp3.
            when {
                it.embedded -> {
                    ProgressiveMediaSource.Factory(httpDataSourceFactory).setTag(metadata)
                        .createMediaSource(Uri.parse("/android_asset/${it.path}"))
                }
                File("${context.externalCacheDir}/${it.path}").exists() -> {
                    ProgressiveMediaSource.Factory(httpDataSourceFactory).setTag(metadata)
                        .createMediaSource(Uri.parse("${context.externalCacheDir}/${it.path}"))
                }
                else -> {
                    ProgressiveMediaSource.Factory(cacheDataSourceFactory).setTag(metadata)
                        .createMediaSource(Uri.parse("${remoteUrlSource.getBaseUrl()}/${it.path}"))
                }
            }
        }
        return ConcatenatingMediaSource(*factories.toTypedArray())
    }
}
