/*
 * Defines the callbacks a download reports through, each keyed by a tag id and a preloading flag,
 * and lets a listener be wrapped so that any failure other than lack of space runs a fallback
 * instead. The wrapper passes progress and success to the original listener unchanged.
 */
package app.network

interface DownloadListener {

    fun onProgress(
        tagId: String,
        preloading: Boolean,
        downloadedBytes: Long,
        totalBytes: Long
    )

    fun onSuccess(
        tagId: String,
        preloading: Boolean,
        assetPackPath: String
    )

    fun onError(
        tagId: String,
        preloading: Boolean,
        error: DownloadError
    )

    /**
     * Builds a new listener around the receiver without changing the receiver. For any error other
     * than NoFreeSpace, only fallback runs, so the receiver never hears of those errors.
     */
    fun withFallback(fallback: () -> Unit): DownloadListener {
        return object : DownloadListener {
            override fun onError(
                tagId: String,
                preloading: Boolean,
                error: DownloadError
            ) {
                // Only a lack of free space is reported; any other error switches to the fallback
                when (error) {
                    is DownloadError.NoFreeSpace -> this@DownloadListener.onError(
                        tagId,
                        preloading,
                        error
                    )

                    else -> fallback()
                }
            }

            override fun onSuccess(
                tagId: String,
                preloading: Boolean,
                assetPackPath: String
            ) {
                this@DownloadListener.onSuccess(tagId, preloading, assetPackPath)
            }

            override fun onProgress(
                tagId: String,
                preloading: Boolean,
                downloadedBytes: Long,
                totalBytes: Long
            ) {
                this@DownloadListener.onProgress(
                    tagId,
                    preloading,
                    downloadedBytes,
                    totalBytes
                )
            }
        }
    }
}
