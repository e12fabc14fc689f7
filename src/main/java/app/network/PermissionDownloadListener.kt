/*
 * Adds a callback for when a download needs the user's permission, and builds such a listener from
 * a plain DownloadListener plus a lambda.
 */
package app.network

interface PermissionDownloadListener : DownloadListener {

    fun onPermissionRequired(tagId: String)

    companion object {

        // Every DownloadListener callback goes straight to downloadListener. Only
        // onPermissionRequired goes to the lambda, so the caller decides what a permission request
        // does.
        fun create(
            downloadListener: DownloadListener,
            onPermissionRequired: (String) -> Unit
        ): PermissionDownloadListener {
            return object : PermissionDownloadListener {

                override fun onPermissionRequired(tagId: String) {
                    // Receives whatever tag id the caller passes; PackStateListener passes the
                    // file name here, not the pack name.
                    onPermissionRequired.invoke(tagId)
                }

                override fun onError(
                    tagId: String,
                    preloading: Boolean,
                    error: DownloadError
                ) {
                    downloadListener.onError(tagId, preloading, error)
                }

                override fun onSuccess(
                    tagId: String,
                    preloading: Boolean,
                    assetPackPath: String
                ) {
                    downloadListener.onSuccess(tagId, preloading, assetPackPath)
                }

                override fun onProgress(
                    tagId: String,
                    preloading: Boolean,
                    downloadedBytes: Long,
                    totalBytes: Long
                ) {
                    downloadListener.onProgress(tagId, preloading, downloadedBytes, totalBytes)
                }
            }
        }
    }
}
