/*
 * Holds the storage key under which auth tokens are saved.
 */
package app.auth

object AuthStorageKeys {
    val storageKey = "auth-tokens-production"
}
