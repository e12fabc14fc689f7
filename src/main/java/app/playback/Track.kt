/*
 * Holds a track's identity and file path, and converts its name, author and optional artwork URI
 * into a z0_2 through that type's builder.
 */
package app.playback

import android.net.Uri
import com.google.android.exoplayer2.z0_2

data class Track(
    val id: String,
    val name: String,
    val author: String,
    val analyticsName: String,
    val path: String,
) {
    fun toMediaItem(artworkUri: String?): z0_2 {
        val track = z0_2.b_2()
            .k0(name)
            .j0(author)
            .N(author)
            .V(name)
            .Z(true)
        // Artwork is set only when a URI is given.
        if(artworkUri != null){
            val uri = Uri.parse(artworkUri)
            track.P(uri)
        }
        return track.G()
    }
}
