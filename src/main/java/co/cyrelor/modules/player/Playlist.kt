/*
 * Groups a playlist's tracks with its mode and optional artwork, and offers one shared empty
 * instance.
 */
package co.cyrelor.modules.player

import app.playback.Track

data class Playlist(
    val tracks: List<Track>,
    val backgroundMode: PlayerMode,
    val artwork: String?
) {
    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    fun getTrack(index: Int) = tracks.getOrNull(index)

    companion object {
        private val EMPTY = Playlist(listOf(), PlayerMode.TrackMode, null)

        val empty get() = EMPTY
    }
}
