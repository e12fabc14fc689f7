/*
 * Reads the saved auth token from key-value storage.
 */
package app.auth

import storage.KeyValueStorage

class AuthTokenProvider(
    private val asyncStorage: KeyValueStorage
) {
    suspend fun getAuthToken(): String? {
        val key = AuthStorageKeys.storageKey
        // Null when no entry is returned or its value is null.
        return asyncStorage.readEntries(listOf(key)).firstOrNull()?.value
    }
}
