/*
 * Supplies a player notification with a tap intent that opens MainActivity, two strings and an
 * artwork bitmap, all read from the media controller on every call. Local artwork loads
 * synchronously. Http artwork downloads on a background thread that hands the bitmap to the
 * notification callback later. Both paths store their result in the artwork field that c returns.
 */
package co.cyrelor.modules.ivan

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log
import co.cyrelor.MainActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.exoplayer2.n0
import java.io.IOException
import java.net.URL

class NotificationDescriptionAdapter(
    private val context: ReactApplicationContext,
    private val controller: MediaControllerCompat
) : com.google.android.exoplayer2.ui.c_2.d_2 {
    /**
     * Last loaded bitmap, written by both the calling thread and the download thread; set to null
     * when a load decodes nothing.
     */
    private var artwork: Bitmap? = null

    override fun a(player: n0): PendingIntent? {
        val openActivityIntent = Intent(context, MainActivity::class.java)

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent.
        return PendingIntent.getActivity(context, 0, openActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun c(player: n0, callback: com.google.android.exoplayer2.ui.c_2.b): Bitmap? {
        val mediaDescription = controller.a().e()
        // The template turns a null value into the text "null", which fails the http test and
        // takes the local branch.
        val artworkUri = "${mediaDescription.e()}"

        try {
            if (!artworkUri.startsWith("http")) {
                val imageDrawable = com.facebook.react.h0.b.c_2.a().b(context, artworkUri)
                val bitmap = if (imageDrawable is BitmapDrawable) {
                    imageDrawable.getBitmap()
                } else {
                    // A null or non-bitmap drawable falls back to decoding the string as a file
                    // path, which gives null if nothing decodes.
                    BitmapFactory.decodeFile(artworkUri)
                }
                if (bitmap != null) {
                    callback.a(bitmap)
                }
                artwork = bitmap
            } else {
                // Remote artwork is downloaded off the calling thread and delivered through the callback
                Thread(object : Runnable {
                    override fun run() {
                        try {
                            URL(artworkUri).openStream().use { stream ->
                                val bitmap = BitmapFactory.decodeStream(stream)
                                if (bitmap != null) {
                                    callback.a(bitmap)
                                }
                                artwork = bitmap
                            }
                        } catch (e: IOException) {
                            Log.w(TAG, "Could not load the artwork", e)
                        }
                    }
                }).start()
            }
        } catch (e: IOException) {
            Log.w(TAG, "Could not load the artwork", e)
        }
        // On the remote branch the download may still be running, so this can return the
        // previously stored bitmap while the new one comes later through callback.
        return artwork
    }

    override fun d(player: n0): String {
        val mediaDescription = controller.a().e()
        val description: String = "${mediaDescription.i()}"
        return description
    }

    override fun b(player: n0): String {
        val mediaDescription = controller.a().e()
        val subtitle: String = "${mediaDescription.j()}"
        return subtitle
    }

    companion object {
        private val TAG = NotificationDescriptionAdapter::class.java.simpleName
    }
}
