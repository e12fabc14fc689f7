/*
 * Downloads assets over HTTP into the app's external cache directory and reports through a
 * DownloadListener. fetchFile returns at once when the final file already exists. Otherwise
 * launchDownload starts a coroutine on the main scope and streams the response on the IO
 * dispatcher into a .tmp file. That file is then renamed for music or unzipped for other types.
 * URLs depend on the environment's scheme, and exceptions are mapped to RequestError values.
 */
package co.cyrelor.assetpacks

import android.content.Context
import co.cyrelor.billing.FileUtils
import co.cyrelor.billing.await
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class FileRepository(private val context: Context) {
    var environment: UrlScheme = UrlScheme.Https

    private val scope = MainScope()
    /**
     * Built on first use and shared by all requests, with 60-second read, write and connect
     * timeouts.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build()
    }

    private val androidBaseUrl: String
        get() = "${environment.scheme}://android-assets.cdn.example/v1.9.4"

    val musicBaseUrl: String
        get() = "${environment.scheme}://music-assets.cdn.example"

    fun downloadFile(tagId: String, type: String, listener: DownloadListener) {
        // For type music.mp3 and tag 42, the extension is mp3 and the file name is 42.mp3. Any
        // other type uses the bare tag id, which then names the unzip target.
        val fileExtension = type.split(".").last()
        val fileName = if (type == "music.mp3") {
            "$tagId.$fileExtension"
        } else {
            tagId
        }

        fetchFile(tagId, fileName, type, listener)
    }

    fun fetchFile(tagId: String, filename: String, type: String, listener: DownloadListener) {
        val outputFile = File("${context.externalCacheDir}/$filename")
        if (outputFile.exists()) {
            // For music the reported path is the containing directory, not the file. For other
            // types it is the extracted path itself, which matches what requestFile reports on
            // success.
            val path = if (type == "music.mp3") outputFile.parent ?: "" else outputFile.absolutePath
            listener.onComplete(tagId, type, true, path)
            return
        }

        launchDownload(tagId, filename, type, listener, outputFile)
    }

    private fun launchDownload(tagId: String, filename: String, type: String, listener: DownloadListener, outputFile: File) {
        // Bytes are written to this .tmp file first. For music, outputFile only appears once the
        // copy has finished and the file is renamed.
        val file = File("${context.externalCacheDir}/${filename}.tmp")

        val request = Request.Builder()
                .url(resolveUrl(filename, tagId, type))
                .build()

        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    requestFile(request, file, outputFile, listener, tagId, type)
                }
            } catch (e: Exception) {
                // An unknown host maps to InvalidRequest and an SSL handshake failure maps to
                // CertificateExpired. Anything else, including exceptions thrown by listener
                // callbacks on the IO dispatcher, is wrapped in ExceptionError.
                val error = when (e) {
                    is UnknownHostException -> RequestError.InvalidRequest
                    is SSLHandshakeException -> RequestError.CertificateExpired
                    else -> RequestError.ExceptionError(e)
                }

                listener.onError(tagId, type, true, error)
            }
        }
    }

    private fun resolveUrl(fileName: String, tagId: String, type: String): String {
        // Music is fetched from musicBaseUrl by file name, e.g. 42.mp3. Other types fetch
        // <tagId>.zip under androidBaseUrl.
        return if (type == "music.mp3") "$musicBaseUrl/$fileName" else "$androidBaseUrl/$tagId.zip"
    }

    internal suspend fun requestFile(
            request: Request,
            file: File,
            outputFile: File,
            listener: DownloadListener,
            tagId: String,
            type: String
    ) {
        val response = httpClient.newCall(request).await()

        // Any status outside 200–299 is reported as ResourceNotFound, whatever the actual code.
        if (response.isSuccessful) {
            try {
                // If the body or its stream is null, nothing is reported, and the listener gets
                // neither completion nor error.
                response.body()?.let { body ->
                    body.byteStream()?.use { inputStream ->
                        val sourceLength = body.contentLength()
                        FileUtils.copyWithProgress(inputStream, file, sourceLength) {
                            // Progress reports bytes copied against contentLength, which is -1
                            // when the server sends no length.
                            listener.onProgress(tagId, type, true, it, sourceLength)
                        }
                        if (type == "music.mp3") {
                            file.renameTo(outputFile)
                            listener.onComplete(tagId, type, true, outputFile.parent ?: "")
                        } else {
                            // Other types are extracted from the zip into outputFile. Completion
                            // is reported only through the callback given to FileUtils.unzip.
                            FileUtils.unzip(file, outputFile) {
                                listener.onComplete(tagId, type, true, outputFile.absolutePath)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // Only IOExceptions from the copy or extraction are handled here. Other exceptions
                // propagate to the catch in launchDownload.
                listener.onError(tagId, type, true, RequestError.ExceptionError(e))
            }
        } else {
            response.close()
            listener.onError(tagId, type, true, RequestError.ResourceNotFound)
        }
    }
}
