/*
 * Builds the DataSource.Factory that reads media through the shared disk cache and fetches what the
 * cache lacks from the given upstream factory.
 */
package app.cache

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource

class CachedDataSourceFactory(
    private val cache: Cache,
    private val upstream: DataSource.Factory
) {
    fun create(): DataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(upstream)
}
