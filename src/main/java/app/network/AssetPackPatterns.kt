/*
 * Builds the regex that ties a tag to asset pack names, treating hyphens as underscores.
 */
package app.network

fun patternFor(tagId: String): Regex {
    return buildPattern(tagId)
}

// Matches asset pack names of the form ap<digits>_<tag>
private fun buildPattern(tagId: String): Regex {
    val normalized = tagId.replace('-', '_')
    return Regex("^ap\\d+_$normalized$")
}
