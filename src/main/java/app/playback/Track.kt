/*
 * Holds a track's identity and file path, and converts its name, author and optional artwork URI
 * into a MediaMetadata through that type's builder.
 */
package app.playback

import android.net.Uri
import com.google.android.exoplayer2.MediaMetadata

data class Track(
    val id: String,
    val name: String,
    val author: String,
    val analyticsName: String,
    val path: String,
) {
    fun toMediaMetadata(artworkUri: String?): MediaMetadata {
        val builder = MediaMetadata.Builder()
            .setTitle(name)
            .setArtist(author)
            .setSubtitle(author)
            .setDisplayTitle(name)
            .setIsPlayable(true)
        // Artwork is set only when a URI is given.
        if(artworkUri != null){
            val uri = Uri.parse(artworkUri)
            builder.setArtworkUri(uri)
        }
        return builder.build()
    }
}
