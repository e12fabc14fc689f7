/*
 * Downloads Play asset packs for tags whose names match a known pack and reports through a
 * DownloadListener. loadAsset resolves the pack name and launches a coroutine on the main scope.
 * downloadAssetPack then, on the IO dispatcher, registers a PackStateListener, starts the fetch
 * and reports a completed pack or a transfer failure from the fetch task. When the pack waits for
 * Wi-Fi, the permission callback shows the cellular-data confirmation and fetches again if the
 * user approves.
 */
package app.network

import android.app.Activity
import android.content.Context
import app.host.AssetPacks
import com.google.android.play.core.assetpacks.AssetPackException
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

class AssetRepository(
    applicationContext: Context
) {

    private val assetPackManager: AssetPackManager = AssetPackManagerFactory.getInstance(applicationContext)
    private val scope = MainScope()
    private val pendingTags = Collections.synchronizedList(mutableListOf<String>())

    companion object {

        // True when some name in AssetPacks.ASSET_PACKS matches the tag's pattern; for example,
        // tag sky-map matches a pack named ap3_sky_map.
        fun isAssetPack(tagId: String): Boolean {
            val pattern = patternFor(tagId)
            return AssetPacks.ASSET_PACKS.any { assetPackName -> pattern.matches(assetPackName) }
        }
    }

    fun loadAsset(
        filename: String,
        listener: DownloadListener,
        activity: Activity?
    ) {
        val assetName = resolvePackName(filename)
        // When no pack matches, ResourceNotFound is reported at once on the caller's thread and no
        // coroutine is launched.
        if (assetName != null) {
            scope.launch {
                downloadAssetPack(assetName, filename, listener, activity)
            }
        } else {
            listener.onError(
                tagId = filename,
                preloading = false,
                error = DownloadError.ResourceNotFound
            )
        }
    }

    private suspend fun downloadAssetPack(
        assetName: String,
        filename: String,
        listener: DownloadListener,
        activity: Activity?
    ) {
        withContext(Dispatchers.IO) {
            // The confirmation is shown only when an activity was given; with a null activity, a
            // Wi-Fi wait leads to no callback at all.
            val permissionListener = PermissionDownloadListener.create(listener) { tagId ->
                if (activity != null) {
                    requestPermission(
                        activity = activity,
                        id = tagId,
                        listener = listener
                    )
                }
            }

            val assetListener = PackStateListener(
                assetPackManager = assetPackManager,
                listener = permissionListener,
                filename = filename,
                assetName = assetName
            )
            // The state listener is registered before fetch is called, so it is already in place
            // for the first updates of this fetch.
            assetPackManager.registerListener(assetListener)
            pendingTags += assetName
            assetPackManager.fetch(listOf(assetName))
                .addOnSuccessListener { assetPackStates ->
                    pendingTags -= assetName
                    // Only packs already COMPLETED when the fetch task succeeds are reported here;
                    // the others finish through PackStateListener.
                    assetPackStates.packStates().forEach { (name, state) ->
                        if (state.status() == AssetPackStatus.COMPLETED) {
                            val path = assetPackManager
                                .getPackLocation(name)
                                ?.assetsPath()
                                ?: ""
                            listener.onSuccess(filename, false, path)
                        }
                    }
                }
                .addOnFailureListener { e ->
                    handleDownloadFailure(assetName, listener, filename, e)
                }
        }
    }

    /**
     * On RESULT_OK the pack resolved from id is fetched again, and progress continues through the
     * still-registered PackStateListener. On RESULT_CANCELED the listener gets DownloadCancelled,
     * and any other result does nothing.
     */
    private fun requestPermission(
        activity: Activity,
        id: String,
        listener: DownloadListener
    ) {

        assetPackManager
            .showCellularDataConfirmation(activity)
            .addOnSuccessListener { result ->
                when (result) {
                    Activity.RESULT_OK -> {
                        val assetPacks = listOf(resolvePackName(id))
                        assetPackManager.fetch(assetPacks)
                    }

                    Activity.RESULT_CANCELED -> {
                        listener.onError(
                            tagId = id,
                            preloading = false,
                            error = DownloadError.DownloadCancelled
                        )
                    }
                }
            }
    }

    /**
     * Returns the first name in AssetPacks.ASSET_PACKS that matches the tag's pattern, or null if
     * none does. List order decides which pack wins when several match.
     */
    private fun resolvePackName(filename: String): String? {
        val pattern = patternFor(filename)
        return AssetPacks.ASSET_PACKS.firstOrNull { assetPackName ->
            pattern.matches(assetPackName)
        }
    }

    /**
     * Exceptions that are not AssetPackException are reported with code 0, wrapped as
     * AssetPackTransferFailure under the file name.
     */
    private fun handleDownloadFailure(
        assetName: String,
        listener: DownloadListener,
        filename: String,
        e: Exception
    ) {
        pendingTags -= assetName
        val code = (e as? AssetPackException)?.errorCode ?: 0
        listener.onError(
            tagId = filename,
            preloading = false,
            error = DownloadError.AssetPackTransferFailure(errorCode = code)
        )
    }
}
