/*
 * Holds an ordered track list together with a background mode and an optional artwork URI that
 * every track shares, and compares playlists by value. The empty instance is a shared default with
 * no tracks, TRACK_MODE and no artwork.
 */
package co.cyrelor.modules.ivan

class Playlist(
    val tracks: List<Track>,
    val backgroundMode: Mode,
    val artwork: String?
) {
    fun getTrack(index: Int) = tracks[index]

    override fun equals(other: Any?): Boolean {
        return this === other || (
                other is Playlist
                        && tracks == other.tracks
                        && backgroundMode == other.backgroundMode
                        && artwork == other.artwork)
    }

    /**
     * A null artwork hashes to 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode() = (tracks.hashCode() * 31 + backgroundMode.hashCode()) * 31 + artwork.hashCode()

    override fun toString() = "Playlist(" +
            "tracks=$tracks, " +
            "backgroundMode=$backgroundMode, " +
            "artwork=$artwork" +
            ")"

    companion object {
        val empty = Playlist(
            emptyList(),
            Mode.TrackMode,
            null
        )
    }
}
