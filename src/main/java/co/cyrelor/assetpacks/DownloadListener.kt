/*
 * Callback contract for one download, keyed by tag id and type, that reports progress, failure or
 * the finished path. withFallback wraps a listener so that any failure other than lack of free
 * space runs a retry callback instead of reaching the wrapped listener. Progress and completion
 * pass straight through.
 */
package co.cyrelor.assetpacks

interface DownloadListener {
    fun onProgress(tagId: String, type: String, wifi: Boolean, downloaded: Long, total: Long)
    fun onError(tagId: String, type: String, wifi: Boolean, error: RequestError)
    fun onComplete(tagId: String, type: String, wifi: Boolean, assetPackPath: String)

    /**
     * @param fallback callback to attempt to download the desired asset again with the fallback
     */
    fun withFallback(fallback: () -> Unit): DownloadListener {
        val source = this
        return object : DownloadListener {
            override fun onProgress(tagId: String, type: String, wifi: Boolean, downloaded: Long, total: Long) {
                source.onProgress(tagId, type, wifi, downloaded, total)
            }

            override fun onError(tagId: String, type: String, wifi: Boolean, error: RequestError) {
                // NoFreeSpace is passed on as is and fallback is not run for it. Every other error
                // is swallowed and fallback runs, so the wrapped listener never sees that error.
                when (error) {
                    is RequestError.NoFreeSpace -> source.onError(tagId, type, wifi, error)
                    else -> fallback()
                }
            }

            override fun onComplete(tagId: String, type: String, wifi: Boolean, assetPackPath: String) {
                source.onComplete(tagId, type, wifi, assetPackPath)
            }
        }
    }
}
