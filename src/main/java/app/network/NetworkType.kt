/*
 * A closed set of three connection kinds, each a singleton, so == compares by identity.
 */
package app.network

sealed class NetworkType(private val typeId: Int, private val label: String) {
    object NoConnection : NetworkType(0, "No Connection")
    object Cellular : NetworkType(1, "Cellular")
    object WiFi : NetworkType(2, "WiFi")
}
