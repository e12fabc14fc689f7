/*
 * Chooses each track's source (bundled asset first, then a file in the external cache, else a
 * remote URL) and turns a playlist's tracks into player media items.
 */
package app.utils

import android.content.Context

import co.cyrelor.modules.player.Playlist

import app.playback.Track

import com.google.android.exoplayer2.MediaItem

import java.io.File

/**
 * Only top-level asset names are listed, so a nested path falls through to the later checks.
 */
fun Track.resolveTrackUri(context: Context): String =
  if (context.assets.list("")?.contains(path) == true) "asset:///$path"
  else if (File("${context.externalCacheDir}/$path").exists()) "${context.externalCacheDir}/$path"
  else "${System.getProperty("cyrelor.cdn.url", "https://media.example")}/versions/2.38.0/music/$path"

fun Playlist.toExoMediaItems(context: Context) = tracks.map {
  MediaItem.Builder().setMediaMetadata(it.toMediaMetadata(artwork)).setUri(it.resolveTrackUri(context)).build()
}
