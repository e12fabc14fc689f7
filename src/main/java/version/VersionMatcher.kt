/*
 * Compares a dotted version name, such as Instagram's "182.0.0.29.124", with a minimum version,
 * number part by number part; a missing part counts as 0.
 */
package version

class VersionMatcher(private val version: String?) {

    /**
     * True when the version is at least minVersion; a missing or non-numeric version never matches.
     */
    fun matches(minVersion: String): Boolean {
        val parts = version?.split('.')?.map { it.toIntOrNull() ?: return false } ?: return false
        val minParts = minVersion.split('.').map { it.toInt() }
        for (i in 0 until maxOf(parts.size, minParts.size)) {
            val part = parts.getOrElse(i) { 0 }
            val minPart = minParts.getOrElse(i) { 0 }
            if (part != minPart) return part > minPart
        }
        return true
    }
}
