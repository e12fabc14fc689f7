/*
 * Reads the entries that the JavaScript side saved with React Native's AsyncStorage, from its
 * SQLite database (RKStorage, table catalystLocalStorage with key and value columns). Keys that
 * were never saved give no entry; a missing database gives none at all.
 */
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.dispatch.DispatcherProvider
import kotlinx.coroutines.withContext

class KeyValueStorage(
    private val context: Context,
    private val dispatcherProvider: DispatcherProvider
) {
    data class Entry(val key: String, val value: String?)

    suspend fun readEntries(keys: List<String>): List<Entry> = withContext(dispatcherProvider.io) {
        val file = context.getDatabasePath(DATABASE_NAME)
        if (keys.isEmpty() || !file.exists()) return@withContext emptyList()

        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            val placeholders = keys.joinToString(",") { "?" }
            database.rawQuery(
                "SELECT key, value FROM $TABLE_NAME WHERE key IN ($placeholders)",
                keys.toTypedArray()
            ).use { cursor ->
                val entries = mutableMapOf<String, String?>()
                while (cursor.moveToNext()) {
                    entries[cursor.getString(0)] = cursor.getString(1)
                }
                // In the order the keys were asked for.
                keys.filter { it in entries }.map { Entry(it, entries[it]) }
            }
        }
    }

    companion object {
        const val DATABASE_NAME = "RKStorage"
        const val TABLE_NAME = "catalystLocalStorage"
    }
}
