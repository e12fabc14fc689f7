/*
 * Starts at most one download per tag at a time, using an asset pack or the file repository. It
 * wraps the caller's listener so that a tag leaves the pending list when it succeeds or fails.
 * Asset-pack tags fall back to the file repository on any error except lack of space. When
 * offline, a network listener loads the tag again once, when the status first reports a connection.
 */
package app.network

import android.app.Activity
import android.content.Context
import app.filedownload.FileRepository
import java.util.Collections

class AssetDownloadManager(
    applicationContext: Context,
    private val assetRepository: AssetRepository,
    private val fileRepository: FileRepository
) {

    private val networkMonitor = NetworkMonitor(applicationContext)
    private val pendingTags = Collections.synchronizedList(mutableListOf<String>())

    fun download(
        tagId: String,
        downloadListener: DownloadListener,
        activity: Activity?
    ) {
        // A tag that is already pending is ignored, so repeated calls start no duplicate loads.
        // The tag is removed only by TrackingListener, on success or on error.
        if (!pendingTags.contains(tagId)) {
            pendingTags += tagId
            val trackedListener = TrackingListener(downloadListener, this)
            if (networkMonitor.isOffline()) {
                networkMonitor.runWhenConnected {
                    loadTag(tagId, trackedListener, activity)
                }
            }

            // Reports 0 of 1 bytes before starting the load, so the caller sees progress begin
            // before any real byte counts arrive, and before a cached file's success.
            trackedListener.onProgress(
                tagId = tagId,
                preloading = false,
                downloadedBytes = 0,
                totalBytes = 1
            )
            loadTag(tagId, trackedListener, activity)
        }
    }

    private fun loadTag(
        tagId: String,
        listener: DownloadListener,
        activity: Activity?
    ) {
        if (AssetRepository.isAssetPack(tagId)) {
            assetRepository.loadAsset(
                filename = tagId,
                listener = listener.withFallback {
                    fileRepository.loadTag(
                        tagId = tagId,
                        listener = listener
                    )
                },
                activity = activity
            )
        } else {
            fileRepository.loadTag(tagId, listener)
        }
    }

    private class TrackingListener(
        private val listener: DownloadListener,
        private val manager: AssetDownloadManager
    ) : DownloadListener {

        override fun onProgress(
            tagId: String,
            preloading: Boolean,
            downloadedBytes: Long,
            totalBytes: Long
        ) {
            listener.onProgress(tagId, preloading, downloadedBytes, totalBytes)
        }

        override fun onSuccess(
            tagId: String,
            preloading: Boolean,
            assetPackPath: String
        ) {
            // Clearing the tag before forwarding lets the caller start the same tag again from
            // inside its own success callback.
            manager.pendingTags -= tagId
            listener.onSuccess(tagId, preloading, assetPackPath)
        }

        override fun onError(
            tagId: String,
            preloading: Boolean,
            error: DownloadError
        ) {
            manager.pendingTags -= tagId
            listener.onError(tagId, preloading, error)
        }
    }
}
