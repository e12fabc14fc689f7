/*
 * Builds a MediaDescriptionCompat for one window of the player's timeline by copying the item's
 * id, text, icon and media URI into a MediaDescription.Builder. It always attaches an extras
 * bundle, and drops the duration from that bundle while hideDuration is set.
 */
package app.playback

import android.media.MediaDescription
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.os.bundleOf
import com.google.android.exoplayer2.l1_2
import com.google.android.exoplayer2.u1_2
import mb.b_2

class TimelineDescriptionAdapter(mediaSession: MediaSessionCompat) : b_2(mediaSession) {

    private var hideDuration: Boolean = false
    /**
     * One scratch window is reused for every lookup instead of being allocated on each call.
     */
    private val window = u1_2.d_2()

    override fun u(player: l1_2, windowIndex: Int): MediaDescriptionCompat {
        val mediaItem = player.C().s(windowIndex, window).c
        val mediaMetadata = mediaItem.e
        // Items without extras get a fresh bundle whose duration is -1.
        val extra = mediaMetadata.Z ?: bundleOf(
            MediaMetadataCompat.METADATA_KEY_DURATION to -1
        )

        if (hideDuration) {
            // Both duration constants name the same key, so this removes the fallback value as
            // well as one supplied with the item.
            extra.remove(android.media.MediaMetadata.METADATA_KEY_DURATION)
        }

        return MediaDescriptionCompat.fromMediaDescription(MediaDescription.Builder()
            .setMediaId(mediaItem.a)
            .setSubtitle(mediaMetadata.f)
            .setTitle(mediaMetadata.a)
            .setIconUri(mediaMetadata.m)
            .setDescription(mediaMetadata.g)
            .setExtras(extra)
            .setMediaUri(mediaMetadata.h)
            .build())
    }

    fun setHideDuration(hideDuration: Boolean){
        this.hideDuration = hideDuration
    }
}
