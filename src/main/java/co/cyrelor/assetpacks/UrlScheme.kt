/*
 * Closed set of URL schemes, each holding its lowercase scheme name.
 */
package co.cyrelor.assetpacks

sealed class UrlScheme(val scheme: String) {
  object Http: UrlScheme("http")
  object Https: UrlScheme("https")
}
