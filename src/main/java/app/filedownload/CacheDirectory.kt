/*
 * Looks up the app's external cache directory, reporting its absence as a failure, and builds file
 * paths inside a fixed subfolder of it.
 */
package app.filedownload

import android.content.Context
import app.result.AlarmSoundResult
import java.io.File

fun externalCacheDirectory(context: Context): AlarmSoundResult<File> {
    val cacheDir = context.externalCacheDir ?: run {
        return AlarmSoundResult.Failure(IllegalStateException("External Cache Directory is not available"))
    }
    return AlarmSoundResult.Success(cacheDir)
}

fun resolvePath(cacheDir: File, filename: String): String {
    return "$cacheDir/2.38.0/$filename"
}
