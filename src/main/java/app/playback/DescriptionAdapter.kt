/*
 * Supplies what a player needs to present the current item: a PendingIntent that opens
 * MainActivity, an artwork bitmap and two strings read from the media controller's current
 * description. Artwork comes from a URI in that description; http sources are downloaded later on
 * the IO dispatcher within the given scope, while local ones are resolved at once.
 */
package app.playback

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log
import app.dispatch.DispatcherProvider
import co.cyrelor.MainActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import java.io.IOException
import java.net.URL
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DescriptionAdapter(
    private val controller: MediaControllerCompat,
    private val context: Context,
    private val scope: CoroutineScope,
    private val dispatcherProvider: DispatcherProvider,
) : PlayerNotificationManager.MediaDescriptionAdapter {

    companion object {
        private val TAG = DescriptionAdapter::class.java.simpleName
    }

    /**
     * Blocks on the network. Returns null on an IOException, and also when BitmapFactory cannot
     * decode the stream.
     */
    private fun fetchBitmap(url: String): Bitmap? {
        return try {
            URL(url).openStream().use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: IOException) {
            Log.w(TAG, "Could not load the artwork", e)
            return null
        }
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? {
        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent.
        // FLAG_IMMUTABLE stops receivers from altering it.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
        val uri = controller.metadata?.description?.iconUri.toString()
        // This is only a prefix check, so both http and https take the remote branch and every
        // other value is treated as local.
        if (uri.startsWith("http")) {
            // Remote artwork is loaded off the main thread and delivered through the callback
            scope.launch {
                withContext(dispatcherProvider.io) {
                    val bitmap = fetchBitmap(uri)
                    bitmap?.let(callback::onBitmap)
                }
            }
            // Returning null means no artwork is available yet. If the download fails, the
            // callback is never called.
            return null
        } else {
            val drawable = ResourceDrawableIdHelper.getInstance()
                .getResourceDrawable(context, uri)
            // If the resolved drawable is not a BitmapDrawable, the URI string is decoded as a
            // file path. The result, even null, is both returned and passed to the callback.
            return when (drawable) {
                is BitmapDrawable -> drawable.bitmap
                else -> BitmapFactory.decodeFile(uri)
            }.also(callback::onBitmap)
        }
    }

    override fun getCurrentContentTitle(player: Player): String {
        return controller.metadata?.description?.subtitle.toString()
    }

    override fun getCurrentContentText(player: Player): String {
        return controller.metadata?.description?.title.toString()
    }
}
