/*
 * Streams an input into a file with progress reports, and extracts a zip archive into a directory
 * before deleting the archive; both copy through 8 KB buffers.
 */
package co.cyrelor.billing

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Copies this stream into [file], reporting the bytes written whenever the progress
 * grows by more than one percent of [totalSize], then closes this stream.
 */
fun InputStream.copyWithProgress(file: File, totalSize: Long, progressListener: ((Long) -> Unit)) {
  val data = ByteArray(8192)
  // Reading once before the loop lets the condition test each count, and a count of -1 ends the
  // copy.
  var count = this.read(data)
  var downloaded: Long = 0

  FileOutputStream(file).use {
    var readProgress = 0.0

    while (0 <= count) {
      downloaded += count

      it.write(data, 0, count)
      count = this.read(data)

      val progress = downloaded.toDouble() / totalSize.toDouble()

      // Reports only when progress beats the last report by more than one percent: with totalSize
      // 1,000,000 and 8192-byte reads, reports come at 16,384 and then 32,768 bytes.
      if (readProgress + 0.01 < progress) {
        readProgress = progress

        progressListener(downloaded)
      }
    }
  }

  this.close()
}

fun File.unzip(file: File, completeListener: () -> Unit) {
  val fileInputStream = FileInputStream(this)
  val zipInputStream = ZipInputStream(fileInputStream)

  try {
    val buffer = ByteArray(8 * 1024)
    val targetPath = file.canonicalPath
    var zipEntry: ZipEntry

    do {
      zipEntry = zipInputStream.nextEntry ?: break

      val newEntry = File(file, zipEntry.name)
      val entryPath = newEntry.canonicalPath

      // Canonical paths resolve "..", so an entry named ../x resolves outside the target and
      // aborts the whole extraction.
      if (entryPath != targetPath && !entryPath.startsWith(targetPath + File.separator)) {
        throw IOException("Zip entry is outside of the target directory: ${zipEntry.name}")
      }

      val directory = if (zipEntry.isDirectory) newEntry else newEntry.parentFile

      if (!directory.isDirectory && !directory.mkdirs()) {
        throw FileNotFoundException("Failed to ensure directory: ${directory.absolutePath}")
      }

      if (zipEntry.isDirectory) continue

      FileOutputStream(newEntry).use {
        while (true) {
          val count = zipInputStream.read(buffer)

          if (count == -1) break

          it.write(buffer, 0, count)
        }

        // Runs once per extracted file, before that file's stream closes; directory entries never
        // trigger it.
        completeListener()
      }
    } while (true)
  } finally {
    // The archive is deleted whether extraction finished or threw.
    fileInputStream.close()
    zipInputStream.close()

    // Cleanup the original zip archive.
    this.delete()
  }
}
