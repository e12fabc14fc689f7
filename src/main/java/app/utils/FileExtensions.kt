/*
 * Streams the input into a file in 8 KiB chunks, passes the optional callback the total bytes
 * written so far, and closes the input stream, also when the copy fails.
 */
package app.utils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

suspend fun InputStream.copy(dest: File, size: Long, onProgress: (suspend (progress: Long) -> Unit)? = null) = use {
  val buffer = ByteArray(8 * 1024)
  var bytes = read(buffer)
  var progress = 0L
  var lastProgress = 0.0
  dest.outputStream().use {
    while (bytes >= 0) {
      it.write(buffer, 0, bytes)
      progress += bytes
      bytes = read(buffer)
      // With size 1,000,000, a total of 8,192 bytes (0.8%) reports nothing, while 16,384 bytes
      // (1.6%) reports.
      val progressPercent = progress.toDouble() / size

      // Report progress only after each further 1% of the expected size
      if (lastProgress + 0.01 < progressPercent) {
        onProgress?.invoke(progress)
        lastProgress = progressPercent
      }
    }
  }
}
