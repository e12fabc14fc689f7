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
import com.google.android.exoplayer2.l1_2
import fd.e_2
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
) : e_2.e_3 {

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

    override fun a(player: l1_2): PendingIntent? {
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

    override fun d(player: l1_2, callback: e_2.b_2): Bitmap? {
        val uri = controller.a().e().e().toString()
        // This is only a prefix check, so both http and https take the remote branch and every
        // other value is treated as local.
        if (uri.startsWith("http")) {
            // Remote artwork is loaded off the main thread and delivered through the callback
            scope.launch {
                withContext(dispatcherProvider.io) {
                    val bitmap = fetchBitmap(uri)
                    bitmap?.let(callback::a)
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
            }.also(callback::a)
        }
    }

    override fun c(player: l1_2): String {
        return controller.a().e().i().toString()
    }

    override fun b(player: l1_2): String {
        return controller.a().e().j().toString()
    }
}
