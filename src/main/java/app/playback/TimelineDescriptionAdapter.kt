/*
 * Builds a MediaDescriptionCompat for one window of the player's timeline by copying the item's
 * id, text, icon and media URI into a MediaDescription.Builder. It always attaches an extras
 * bundle, and drops the duration from that bundle while hideDuration is set.
 */
package app.playback

import android.media.MediaDescription
import android.media.MediaMetadata
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.os.bundleOf
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

class TimelineDescriptionAdapter(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {

    private var hideDuration: Boolean = false
    /**
     * One scratch window is reused for every lookup instead of being allocated on each call.
     */
    private val window = Timeline.Window()

    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
        val mediaItem = player.currentTimeline.getWindow(windowIndex, window).mediaItem
        val mediaMetadata = mediaItem.mediaMetadata
        // Items without extras get a fresh bundle whose duration is -1; an item's own extras are
        // copied, so hiding the duration leaves the item's bundle as it was.
        val extra = mediaMetadata.extras?.let { Bundle(it) } ?: bundleOf(
            MediaMetadataCompat.METADATA_KEY_DURATION to -1
        )

        if (hideDuration) {
            // Both duration constants name the same key, so this removes the fallback value as
            // well as one supplied with the item.
            extra.remove(MediaMetadata.METADATA_KEY_DURATION)
        }

        return MediaDescriptionCompat.fromMediaDescription(MediaDescription.Builder()
            .setMediaId(mediaItem.mediaId)
            .setSubtitle(mediaMetadata.subtitle)
            .setTitle(mediaMetadata.title)
            .setIconUri(mediaMetadata.artworkUri)
            .setDescription(mediaMetadata.description)
            .setExtras(extra)
            .build())
    }

    fun setHideDuration(hideDuration: Boolean){
        this.hideDuration = hideDuration
    }
}
