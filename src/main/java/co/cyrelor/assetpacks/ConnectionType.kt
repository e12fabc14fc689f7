/*
 * Closed set of connection states, each with a numeric code and label.
 */
package co.cyrelor.assetpacks

sealed class ConnectionType(val code: Int, val label: String) {
  object NoConnection: ConnectionType(0, "No Connection")
  object Cellular: ConnectionType(1, "Cellular")
  object WiFi: ConnectionType(2, "WiFi")
}
