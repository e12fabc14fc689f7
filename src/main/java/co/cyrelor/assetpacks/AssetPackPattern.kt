/*
 * Builds a regex that must match the whole string: ap, one or more digits, an underscore, then the
 * name with its hyphens turned into underscores.
 */
package co.cyrelor.assetpacks

private fun buildAssetPackPattern(name: String): Regex =
        "^ap\\d+_${name.replace('-', '_')}$".toRegex()

internal fun assetPackPattern(name: String): Regex {
    return buildAssetPackPattern(name)
}
