/*
 * Starts asset and music downloads. requestDownload drops repeated tag ids and wraps the caller's
 * listener so the id is released on error or completion. It then routes the work through
 * enqueueDownload, either to an asset pack with a file download as fallback or straight to the
 * file repository. When the network monitor reports no connection, both entry points also start
 * the download again once, on the first later connected state. Before starting the download, both
 * send an initial 0-of-1 progress.
 */
package co.cyrelor.assetpacks

import android.app.Activity
import co.cyrelor.modules.ivan.Track
import com.facebook.react.bridge.ReactApplicationContext
import java.util.Collections

class DownloadManager(var reactApplicationContext: ReactApplicationContext, var activity: Activity?) {
    private val fileRepository = FileRepository(reactApplicationContext)
    private val assetPackDownloader = AssetRepository(reactApplicationContext, activity)
    private val stateTracker = NetworkMonitor(reactApplicationContext)
    /**
     * Tag ids now in flight. An id stays here until the wrapped listener gets onError or
     * onComplete, and requests for it in the meantime are dropped without any callback.
     */
    private val pendingTags = Collections.synchronizedList(mutableListOf<String>())

    val musicBaseUrl: String
        get() = fileRepository.musicBaseUrl

    var environment: UrlScheme
        get() = fileRepository.environment
        set(value) {
            fileRepository.environment = value
        }

    fun requestDownload(tagId: String, type: String, callback: DownloadListener) {
        if (pendingTags.contains(tagId)) {
            return
        }
        pendingTags.add(tagId)

        val listener = object : DownloadListener {
            override fun onProgress(tagId: String, type: String, wifi: Boolean, downloaded: Long, total: Long) {
                callback.onProgress(tagId, type, wifi, downloaded, total)
            }

            override fun onError(tagId: String, type: String, wifi: Boolean, error: RequestError) {
                pendingTags.remove(tagId)

                callback.onError(tagId, type, wifi, error)
            }

            override fun onComplete(tagId: String, type: String, wifi: Boolean, assetPackPath: String) {
                pendingTags.remove(tagId)

                callback.onComplete(tagId, type, wifi, assetPackPath)
            }
        }

        // While offline, the download is enqueued once more when a connected type is first
        // reported.
        if (!stateTracker.isConnected()) {
            stateTracker.runWhenConnected {
                enqueueDownload(tagId, type, listener)
            }
        }

        // Sent before enqueueing, with wifi false and 0 of 1 bytes, so that it comes before the
        // onComplete that FileRepository sends at once for a file already cached.
        listener.onProgress(tagId, type, false, 0, 1)

        enqueueDownload(tagId, type, listener)
    }

    private fun enqueueDownload(tagId: String, type: String, listener: DownloadListener) {
        if (AssetRepository.shouldUseAssetPack(tagId, type)) {
            // The fallback retries the same tag through fileRepository with the unwrapped
            // listener, so a second failure there reaches the caller.
            assetPackDownloader.loadAsset(tagId, type, listener.withFallback {
                fileRepository.downloadFile(tagId, type, listener)
            })
        } else {
            fileRepository.downloadFile(tagId, type, listener)
        }
    }

    /**
     * Fetches track.path into the cache as type music.mp3 with no pendingTags deduplication, so
     * repeated calls each start a fetch.
     */
    fun downloadMusic(track: Track, listener: DownloadListener) {
        if (!stateTracker.isConnected()) {
            stateTracker.runWhenConnected {
                fileRepository.fetchFile(track.id, track.path, "music.mp3", listener)
            }
        }

        listener.onProgress(track.id, "music.mp3", true, 0L, 1L)

        fileRepository.fetchFile(track.id, track.path, "music.mp3", listener)
    }
}
