/*
 * Describes one playable track and converts it into MediaMetadataCompat for the media session,
 * using an artwork URI shared by the whole playlist. Equality and hashing cover all six fields.
 */
package co.cyrelor.modules.ivan

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

/**
 * path is relative: MediaSourceFactory resolves it against the assets folder, the external cache
 * dir or the remote base URL, depending on embedded and on whether the file exists.
 */
class Track(
    val id: String,
    private val name: String,
    private val author: String,
    private val analyticsName: String,
    val path: String,
    val embedded: Boolean
) {
    /**
     * When a key is put more than once, the last put wins, so each key holds the last value
     * written for it. A null artwork is passed straight to putString.
     */
    fun toMediaMetadata(artwork: String?) = MediaMetadataCompat.Builder().apply {
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
        putString(MediaMetadataCompat.METADATA_KEY_TITLE, name)
        putString(MediaMetadataCompat.METADATA_KEY_ARTIST, author)
        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artwork)
        putLong(
            "com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS",
            2L
        )
        // Title and artist are repeated as display title and subtitle, so clients that read either
        // key see the same text.
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, name)
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, author)
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artwork)
        // Every track is reported as not downloaded, whether it is embedded or cached.
        putLong(
            MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
            MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
        )
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artwork)
        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artwork)
        putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artwork)
    }.build()

    override fun equals(other: Any?): Boolean {
        return this === other || (
                other is Track
                        && id == other.id
                        && name == other.name
                        && author == other.author
                        && analyticsName == other.analyticsName
                        && path == other.path
                        && embedded == other.embedded)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + author.hashCode()
        result = 31 * result + analyticsName.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + (if (embedded) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "Track(id=$id, name=$name, author=$author, " +
                "analyticsName=$analyticsName, path=$path, isEmbedded=$embedded)"
    }
}
