/*
 * Saves, reads and removes strings in one SharedPreferences file on the io dispatcher.
 */
package app.store

import android.content.SharedPreferences
import app.dispatch.DispatcherProvider
import kotlinx.coroutines.withContext

class SharedPreferenceStore(
    private val prefs: SharedPreferences,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * Every call switches to the io dispatcher, so callers may use these methods from the main
     * thread.
     */
    suspend fun save(key: String, value: String): Unit = withContext(dispatcherProvider.io) {
        // apply() updates the in-memory map at once and writes the file in the background, so save
        // returns before the write reaches disk.
        prefs.edit().putString(key, value).apply()
    }

    suspend fun get(key: String): String? = withContext(dispatcherProvider.io) {
        // Gives null when the key was never saved or has been removed.
        prefs.getString(key, null)
    }

    suspend fun remove(key: String): Unit = withContext(dispatcherProvider.io) {
        prefs.edit().remove(key).apply()
    }
}
