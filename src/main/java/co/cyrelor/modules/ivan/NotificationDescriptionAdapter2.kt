/*
 * Builds each window's media description from the MediaMetadataCompat cast from that window's b
 * field, carrying the metadata bundle along as extras.
 */
package co.cyrelor.modules.ivan

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.n0
import com.google.android.exoplayer2.x0

class NotificationDescriptionAdapter2(mediaSession: MediaSessionCompat) :
        com.google.android.exoplayer2.c1.a.b(mediaSession) {
    /**
     * Reused for every lookup, so no window object is created per call.
     */
    private val window = x0.c_2()
    override fun u(player: n0, windowIndex: Int): MediaDescriptionCompat {
        // The cast throws if the window's b field holds anything other than MediaMetadataCompat.
        val metaData = player.A().n(windowIndex, window).b as MediaMetadataCompat
        val metaDataBuilder =  metaData.e()
        // Copy the metadata bundle into the description's extras
        metaDataBuilder.c()?.putAll(metaData.d())
        return metaDataBuilder
    }

}
