/*
 * Pairs the single store provider, Google, with its lowercase string value.
 */
package billing

enum class StoreProvider(val value: String) {
    GOOGLE("google"),
}
