/*
 * The Play asset packs this build ships, by pack name (ap<digits>_<tag>).
 */
package app.host

object AssetPacks {
    val ASSET_PACKS = listOf("ap2_hero", "ap3_sky_map")
}
