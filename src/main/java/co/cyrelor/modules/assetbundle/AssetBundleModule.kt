/*
 * Bridges JavaScript requests for asset bundles to AssetDownloadManager and reports each download
 * back as JS events rather than return values. A call to getAssetBundlePath starts a download with
 * the one shared listener. The listener's progress, success and error callbacks each emit an event
 * keyed by tagId, so JS must subscribe to onProgress, onLoaded and onLoadingError. On success the
 * bundle path is built from the pack directory and tagId, then sent both flat and keyed by
 * resource type.
 */
package co.cyrelor.modules.assetbundle

import android.util.Log
import app.network.AssetDownloadManager
import app.network.DownloadError
import app.network.DownloadListener
import app.utils.sendMapEvent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AssetBundleModule(private val context: ReactApplicationContext, private val downloadManager: AssetDownloadManager) : ReactContextBaseJavaModule(context) {

    /**
     * One listener instance serves every download, so concurrent downloads are told apart only by
     * the tagId and isFallbackResource fields in each event.
     */
    private val downloadListener = object : DownloadListener {
        override fun onProgress(tagId: String, isFallbackResource: Boolean, bytesDownloaded: Long, totalBytes: Long) {
            // Progress is a fraction computed in Double: 512 of 2048 bytes gives 0.25, and a
            // totalBytes of 0 yields Infinity or NaN rather than an exception.
            sendMapEvent(
                context,
                EVENT_ON_PROGRESS,
                mapOf(
                    "tagId" to tagId,
                    "progress" to bytesDownloaded.toDouble() / totalBytes,
                    "isFallbackResource" to isFallbackResource
                )
            )
        }

        override fun onSuccess(tagId: String, isFallbackResource: Boolean, assetPackPath: String) {
            sendMapEvent(context, EVENT_ON_LOADED, getResultMap(tagId, isFallbackResource, assetPackPath))
        }

        override fun onError(tagId: String, isFallbackResource: Boolean, error: DownloadError) {
            sendMapEvent(
                context,
                EVENT_ON_LOADING_ERROR,
                mapOf(
                    "tagId" to tagId,
                    "errorCode" to error.errorCode,
                    "errorDescription" to error.message,
                    "isFallbackResource" to isFallbackResource
                )
            )
            Log.e("AssetBundleModule", "Download of $tagId asset has failed: ${error.message}")
        }
    }

    @ReactMethod
    fun getAssetBundlePath(tagId: String, index: Int) {
        // Nothing is returned to JS; the outcome arrives only through the listener's events.
        downloadManager.download(tagId, downloadListener, currentActivity)
    }

    override fun getName() = "RNAssetBundle"

    /**
     * For example, pack path /data/packs and tagId hero give /data/packs/hero.uab.
     */
    private fun getAssetPath(assetPackPath: String, tagId: String) = "$assetPackPath/$tagId.uab"

    private fun getResultMap(
        tagId: String,
        isFallbackResource: Boolean,
        assetPackPath: String
    ): Map<String, Any> {
        val assetPath = getAssetPath(assetPackPath, tagId)
        return mapOf(
            "tagId" to tagId,
            "path" to assetPath,
            "isFallbackResource" to isFallbackResource,
            "paths" to mapOf(
                RESOURCE_TYPE_UNITY to assetPath
            )
        )
    }

    companion object {

        const val EVENT_ON_LOADED = "onLoaded"

        const val EVENT_ON_LOADING_ERROR = "onLoadingError"

        const val EVENT_ON_PROGRESS = "onProgress"

        const val RESOURCE_TYPE_UNITY = "unity.assetbundle"
    }
}
