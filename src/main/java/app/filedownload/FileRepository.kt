/*
 * Finds a tag's file in the external cache, or downloads it when it is missing, and reports the
 * outcome through a DownloadListener. loadTag names the file after the tag id. findFile checks the
 * cache. If the cache directory itself is unavailable, the listener gets MissingFilePath. If only
 * the file is missing, startDownload launches a coroutine on the IO dispatcher. That coroutine
 * streams the response into a temporary file and then renames it into the cache subfolder. Every
 * listener call passes true as its second argument.
 */
package app.filedownload

import android.content.Context
import app.dispatch.DispatcherProvider
import app.network.DownloadError
import app.network.DownloadListener
import app.result.AlarmSoundResult
import app.service.FileService
import app.utils.copy
import java.io.File
import java.io.FileNotFoundException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FileRepository(
    private val context: Context,
    private val dispatcherProvider: DispatcherProvider,
    private val fileService: FileService,
) {
    /**
     * MainScope pairs a SupervisorJob with the main dispatcher, so one failed download does not
     * cancel the others. Each launch here swaps the dispatcher for the IO one.
     */
    private val scope = MainScope()

    fun loadTag(tagId: String, listener: DownloadListener) {
        loadFileOrDownload(tagId, "$tagId.uab", listener)
    }

    /**
     * Succeeds only when the file already exists in the cache subfolder. When the cache directory
     * is absent, the IllegalStateException failure from externalCacheDirectory is passed through
     * unchanged.
     */
    fun findFile(filename: String): AlarmSoundResult<File> {
        val cacheDirectory = when (val result = externalCacheDirectory(context)) {
            is AlarmSoundResult.Success -> result.value
            is AlarmSoundResult.Failure -> return result
        }
        val cacheFile = File(resolvePath(cacheDirectory, filename))
        if (cacheFile.exists()) {
            return AlarmSoundResult.Success(cacheFile)
        }

        return AlarmSoundResult.Failure(FileNotFoundException("File $filename does not exist"))
    }

    private fun loadFileOrDownload(tagId: String, filename: String, listener: DownloadListener) {
        when (val result = findFile(filename)) {
            is AlarmSoundResult.Success -> {
                // Reports the directory that holds the file rather than the file path. For tag "a"
                // this is the cache directory followed by "/2.38.0", with no file name.
                listener.onSuccess(tagId, true, result.value.parent ?: "")
            }
            is AlarmSoundResult.Failure -> {
                // findFile can only fail with these two exception types, so this branch
                // distinguishes "no cache directory" from "file not downloaded yet".
                when (result.error) {
                    is IllegalStateException -> {
                        listener.onError(tagId, true, DownloadError.MissingFilePath)
                    }
                    is FileNotFoundException -> {
                        when (val cacheFileResult = resolveCacheFile(filename)) {
                            is AlarmSoundResult.Success -> {
                                val cacheFile = cacheFileResult.value
                                startDownload(tagId, filename, listener, cacheFile)
                            }

                            is AlarmSoundResult.Failure -> {
                                listener.onError(tagId, true, DownloadError.MissingFilePath)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun resolveCacheFile(filename: String): AlarmSoundResult<File> {
        return when (val result = externalCacheDirectory(context)) {
            is AlarmSoundResult.Success -> {
                AlarmSoundResult.Success(File(resolvePath(result.value, filename)))
            }
            is AlarmSoundResult.Failure -> result
        }
    }

    private fun startDownload(tagId: String, filename: String, listener: DownloadListener, targetFile: File) {
        val cacheDirectory = when (val result = externalCacheDirectory(context)) {
            is AlarmSoundResult.Success -> result.value
            is AlarmSoundResult.Failure -> {
                return listener.onError(tagId, true, DownloadError.MissingFilePath)
            }
        }
        // The temporary file sits in the cache root while the target sits in the subfolder. For
        // "x.uab", data goes to "<cache>/x.uab.tmp" first and is renamed later.
        val tmpFile = File(cacheDirectory, "$filename.tmp")

        scope.launch(dispatcherProvider.io) {
            try {
                requestFile(tmpFile, targetFile, listener, tagId)
            } catch (e: Exception) {
                // Maps exceptions that escape requestFile to listener error types. Unknown hosts
                // and failed TLS handshakes get dedicated types, and anything else is wrapped
                // unchanged.
                val type = when (e) {
                    is UnknownHostException -> DownloadError.InvalidRequest
                    is SSLHandshakeException -> DownloadError.CertificateExpired
                    else -> DownloadError.UnexpectedError(e)
                }
                listener.onError(tagId, true, type)
            }
        }
    }

    // Downloads into a temporary file first, then moves it to its final location.
    private suspend fun requestFile(
        tmpFile: File,
        targetFile: File,
        listener: DownloadListener,
        id: String
    ) {
        try {
            val body = fileService.download(buildDownloadUrl(id))

            body.byteStream().use { byteStream ->
                val contentLength = body.contentLength()

                byteStream.copy(
                    dest = tmpFile,
                    size = contentLength,
                    onProgress = { byteCount ->
                        listener.onProgress(id, true, byteCount, contentLength)
                    }
                )

                // Creates the subfolder on the first download, because the rename below needs it
                // to exist.
                targetFile.parentFile?.mkdirs()

                tmpFile.renameTo(targetFile)

                listener.onSuccess(id, true, targetFile.parent ?: "")
            }
        } catch (e: Exception) {
            // Errors raised here are converted by DownloadError.fromThrowable, not by the mapping
            // in startDownload.
            listener.onError(id, true, DownloadError.fromThrowable(e))
        }
    }

    private fun buildDownloadUrl(id: String): String {
        // The base address comes from a system property, with a built-in default used when the
        // property is unset. A fixed path segment and the tag id are appended to it.
        return "${System.getProperty("cyrelor.cdn.url", "https://cdn.example")}/v2.38.0/$id"
    }
}
