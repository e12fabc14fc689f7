/*
 * Reads the whole app log as text, creating the cyrelor folder under the cache directory and an
 * empty CyrelorLog.txt when missing; the resolved File is cached and reused while it exists.
 */
package co.cyrelor.modules.cyrelor

import android.content.Context
import java.io.File
import java.io.IOException

object LogFileReader {

    private var cacheFile: File? = null

    private fun resolveLogFile(context: Context): File {
        cacheFile?.also { file ->
            if (file.exists()) return file
        }

        val logsDir = File("${context.cacheDir}/cyrelor")
        val logsFile = File("$logsDir/CyrelorLog.txt")

        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }

        if (!logsFile.exists()) {
            logsFile.createNewFile()
        }

        cacheFile = logsFile

        return logsFile
    }

    /**
     * A newly created file yields an empty string; read errors surface as IOException.
     */
    @Throws(IOException::class)
    fun readLog(context: Context): String = resolveLogFile(context).bufferedReader().use { it.readText() }
}
