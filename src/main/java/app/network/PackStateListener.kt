/*
 * Turns Play Asset Delivery state updates into DownloadListener callbacks, always reporting under
 * the requested file name with preloading set to false. It is registered with the AssetPackManager
 * before a fetch. It unregisters itself once the pack completes with a path, fails or is canceled,
 * so nothing reaches the listener after that result. Downloading and waiting-for-Wi-Fi updates
 * leave it registered because more updates follow, and statuses not listed here are ignored.
 */
package app.network

import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.model.AssetPackStatus

internal class PackStateListener(
    private val assetPackManager: AssetPackManager,
    private val listener: PermissionDownloadListener,
    private val filename: String,
    private val assetName: String
) : AssetPackStateUpdateListener {

    override fun onStateUpdate(state: AssetPackState) {
        // The manager reports every pack's updates to every listener; only this pack's are ours.
        if (state.name() != assetName) return
        when (state.status()) {
            AssetPackStatus.DOWNLOADING -> {
                listener.onProgress(
                    filename,
                    false,
                    state.bytesDownloaded(),
                    state.totalBytesToDownload()
                )
            }

            AssetPackStatus.COMPLETED -> {
                // The location is looked up by assetName, the pack's name, while every callback
                // uses filename.
                val assetPack = assetPackManager.getPackLocation(assetName)
                val path = assetPack?.assetsPath()
                // A completed pack without a location is reported as MissingFilePath, and the
                // listener stays registered.
                if (path != null) {
                    listener.onSuccess(filename, false, path)
                    assetPackManager.unregisterListener(this)
                } else {
                    listener.onError(
                        tagId = filename,
                        preloading = false,
                        error = DownloadError.MissingFilePath
                    )
                }
            }

            AssetPackStatus.FAILED -> {
                listener.onError(
                    tagId = filename,
                    preloading = false,
                    error = DownloadError.AssetPackFailure(errorCode = state.errorCode())
                )
                // The listener is unregistered only after onError has been called, so the error is
                // always delivered first.
                assetPackManager.unregisterListener(this)
            }

            AssetPackStatus.CANCELED -> {
                listener.onError(
                    tagId = filename,
                    preloading = false,
                    error = DownloadError.DownloadCancelled
                )
                assetPackManager.unregisterListener(this)
            }

            AssetPackStatus.WAITING_FOR_WIFI -> {
                // The user has to allow the download over mobile data
                listener.onPermissionRequired(filename)
            }
        }
    }
}
