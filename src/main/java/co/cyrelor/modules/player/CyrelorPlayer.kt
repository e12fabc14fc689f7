/*
 * Drives audio playback for a React Native host through ExoPlayer, keeping two player instances so
 * one track can fade into another. Public calls post their work through a main-thread dispatcher,
 * update the shared PlayerController state, drive ExoPlayer, and report each change to JavaScript
 * as a named map event. The crossfading flag decides which instance activePlayer returns and which
 * handler the fade helpers use. When crossfade's fade-out ends, the new instance takes the primary
 * slot. A nested listener turns ExoPlayer callbacks into events and re-arms a timer that starts a
 * fade two seconds before a track ends.
 */
package co.cyrelor.modules.player

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.facebook.react.common.LifecycleState
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import app.playback.MainThreadDispatcher
import app.player.ExoPlayerFactory
import app.fade.fadeOut
import app.fade.fadeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.utils.getReactContext
import app.utils.sendMapEvent
import app.utils.toExoMediaItems

class CyrelorPlayer(
  private val context: Context,
  private val scope: CoroutineScope,
  private val exoPlayerFactory: ExoPlayerFactory,
  val playerState: PlayerController,
  val playerHelper: PlaybackController,
) {
  /**
   * Set from the start of crossfade until its fade-out finishes and the incoming player becomes
   * primary. While it is set, activePlayer is the incoming secondary player and further crossfade
   * calls retry every 500 ms.
   */
  private var crossfading = false

  /**
   * Invoked by crossfade and playTrack with each player that has just been prepared and seeked. It
   * is assigned on the main thread through setReadyCallback.
   */
  private var readyCallback: ((ExoPlayer) -> Unit)? = null

  /**
   * Almost every state-changing call posts its work through this dispatcher, so player access and
   * the mutable fields below are handled on the main thread.
   */
  private val taskQueue = MainThreadDispatcher(context)

  /**
   * During a crossfade, commands and events target the incoming player, not the one fading out.
   */
  val activePlayer: ExoPlayer
    get() = if (crossfading) secondaryPlayer else primaryPlayer

  private val playerListener = PlayerEventListener()

  /**
   * Only the primary player gets the listener at creation; crossfade moves the listener onto each
   * new player.
   */
  private var primaryPlayer: ExoPlayer = createPlayer().apply { addListener(playerListener) }

  /**
   * Replaced by a fresh instance on every crossfade; this initial instance never gets the
   * listener.
   */
  private var secondaryPlayer: ExoPlayer = createPlayer()

  /**
   * Registered with the React context only in UI and scene modes, by setPlaybackMode.
   */
  private val lifecycleListener = PlayerLifecycleListener(taskQueue, this)

  /**
   * Runs when the sleep timer expires. It pauses the primary player, marks the session inactive
   * and stops the playback service if a binder is present.
   */
  private val onSleepFinished: () -> Unit = {
    primaryPlayer.pause()
    playerHelper.setSessionActive(false)
    playerHelper.serviceBinder?.stopPlaybackService()
  }

  /**
   * Builds the payload shared by most track events. Position and duration are truncated to whole
   * seconds, so 83 999 ms becomes 83. An unset duration is reported as 0, and an index outside the
   * playlist gives an empty trackId.
   */
  fun buildEventParams(
    player: ExoPlayer = activePlayer,
    index: Int = activePlayer.currentMediaItemIndex
  ): Map<String, Any> {
    val tracks = playerState.playlist.tracks
    val currentTrackId = tracks.getOrNull(index)?.id ?: ""
    val progressSeconds = player.currentPosition.div(1000L)
    val durationSeconds = if (player.duration == C.TIME_UNSET) 0L else player.duration / 1000L
    return mapOf(
      "trackId" to currentTrackId,
      "index" to index,
      "progress" to progressSeconds,
      "duration" to durationSeconds
    )
  }

  /**
   * Pausing cancels the sleep timer and the helper's timers, so no scheduled fade or progress tick
   * fires while playback is paused.
   */
  private fun schedulePauseEvent() {
    taskQueue.runOnMainThread {
      playerState.sleepTimer.cancelTimer()
      playerHelper.releaseTimers()
      getReactContext(context)?.let {
        sendMapEvent(it, "IM_PLAYER_TRACK_PAUSE", buildEventParams())
      }
    }
  }

  private fun schedulePlayEvent() {
    taskQueue.runOnMainThread {
      // Track and story modes restart the sleep timer on play; UI and scene modes have none. The
      // crossfade check is then re-armed from the current position in all modes.
      when (playerState.playerParams.backgroundMode) {
        is PlayerMode.TrackMode, PlayerMode.AudioStoryMode -> {
          playerState.sleepTimer.start { onSleepFinished() }
        }

        is PlayerMode.UiMode, PlayerMode.SceneMode -> {}
      }
      scheduleCrossfadeCheck()
      getReactContext(context)?.let {
        sendMapEvent(it, "IM_PLAYER_TRACK_PLAY", buildEventParams())
      }
    }
  }

  /**
   * Fades the playing track out, then pauses it and restores max volume so the next play starts at
   * full level. A zero argument falls back to 0.2, which is passed as the fade length. Nothing
   * happens when isActive is set or the player is not playing.
   */
  fun fadeOutAndPause(seconds: Float = 0.2f) {
    if (playerState.isActive) return
    taskQueue.runOnMainThread {
      playerState.sleepTimer.cancelTimer()
      if (activePlayer.isPlaying) {
        playerHelper.releaseTimers()
        fadeOut(
          player = activePlayer,
          seconds = seconds.takeIf { it != 0f } ?: 0.2f,
          maxVolume = playerState.playerParams.maxVolume,
          timer = playerHelper.selectHandler(crossfading)
        ) {
          activePlayer.setPlayWhenReady(false)
          activePlayer.setVolume(playerState.playerParams.maxVolume)
        }
      }
    }
  }

  /**
   * Fades out, calls seekToNextMediaItem() on the active player and reports a manual switch with the new state. It
   * then fades back in from zero and re-arms the crossfade check.
   */
  fun skipNext() {
    if (playerState.isActive) return
    taskQueue.runOnMainThread {
      fadeOut(
        player = activePlayer,
        seconds = 2.5f,
        maxVolume = playerState.playerParams.maxVolume,
        timer = playerHelper.selectHandler(crossfading)
      ) {
        activePlayer.seekToNextMediaItem()
        val params = buildEventParams()
        emitPlayerStateChange(SwitchReason.ManualSwitch, params)
        fadeTo(
          player = activePlayer,
          seconds = 2.5f,
          startVolume = 0f,
          targetVolume = playerState.playerParams.maxVolume,
          maxVolume = playerState.playerParams.maxVolume,
          timer = playerHelper.selectHandler(crossfading)
        )
        scheduleCrossfadeCheck()
      }
    }
  }

  /**
   * An empty incoming playlist keeps the current one. If both are empty, nothing changes and the
   * timers stay released.
   */
  private fun applyPlaylist(playlist: Playlist, index: Int, currentPosition: Long, autoPlay: Boolean) {
    playerHelper.releaseTimers()
    val currentPlaylist = playerState.playlist
    val newPlaylist = playlist.takeIf { it.tracks.isNotEmpty() } ?: currentPlaylist
    if (newPlaylist.tracks.isEmpty()) return
    taskQueue.runOnMainThread {
      val isNewMode = newPlaylist.backgroundMode != currentPlaylist.backgroundMode
      val isInitialization = currentPlaylist == Playlist.empty
      val newTrackId = newPlaylist.getTrack(index)?.id
      val currentTrackId = currentPlaylist.getTrack(activePlayer.currentMediaItemIndex)?.id
      val isSameTrack = newTrackId == currentTrackId
      // A reload, which crossfades to a second player, happens only when the background mode
      // changes and either nothing was loaded before or the track differs. Example: moving from
      // scene to track mode on another track gives isNewMode true and isSameTrack false, so
      // isReload is true.
      val isReload = isNewMode && (isInitialization || !isSameTrack)
      playerState.playlist = newPlaylist
      playerState.mediaItems = newPlaylist.toExoMediaItems(context)
      val params = playerState.playerParams.copy(
        backgroundMode = newPlaylist.backgroundMode
      )
      playerState.applyToPlayer(activePlayer, params)
      getReactContext(context)?.let {
        sendMapEvent(it, "IM_PROPS_CHANGED", params.toMap())
      }
      // With isActive set, the playlist and params are stored and announced, but playback is left
      // untouched.
      if (playerState.isActive) return@runOnMainThread
      // Only a change made while playing without autoPlay fades the current track. Initial loads,
      // paused players and autoPlay requests start the track directly and use the slower 3.0
      // fade-in.
      if (!isInitialization && activePlayer.isPlaying && !autoPlay) {
        if (isReload) {
          crossfade(index, currentPosition)
        } else {
          fadeOut(
            player = activePlayer,
            seconds = 2.5f,
            maxVolume = playerState.playerParams.maxVolume,
            timer = playerHelper.selectHandler(crossfading)
          ) { playTrack(index, currentPosition, false) }
        }
      } else {
        playTrack(index, currentPosition, true)
      }
    }
  }

  /**
   * Fades the active player from 0 up to max volume over 0.2 seconds.
   */
  fun fadeIn() {
    if (playerState.isActive) return
    taskQueue.runOnMainThread {
      fadeTo(
        player = activePlayer,
        seconds = 0.2f,
        startVolume = 0f,
        targetVolume = playerState.playerParams.maxVolume,
        maxVolume = playerState.playerParams.maxVolume,
        timer = playerHelper.selectHandler(crossfading)
      )
    }
  }

  fun restartOrPrevious() {
    if (playerState.isActive) return
    taskQueue.runOnMainThread {
      // Past the first five seconds the current track restarts instead
      if (activePlayer.currentPosition > 5000L) {
        seekTo(0)
        getReactContext(context)?.let {
          sendMapEvent(it, "IM_PLAYER_TRACK_PROGRESS", buildEventParams(activePlayer))
        }
      } else {
        // Within the first five seconds, fades out and calls seekToPreviousMediaItem() on the active player. It then
        // reports a manual switch, fades back in from zero and re-arms the crossfade check.
        fadeOut(
          player = activePlayer,
          seconds = 2.5f,
          maxVolume = playerState.playerParams.maxVolume,
          timer = playerHelper.selectHandler(crossfading)
        ) {
          activePlayer.seekToPreviousMediaItem()
          val params = buildEventParams()
          emitPlayerStateChange(SwitchReason.ManualSwitch, params)
          fadeTo(
            player = activePlayer,
            seconds = 2.5f,
            startVolume = 0f,
            targetVolume = playerState.playerParams.maxVolume,
            maxVolume = playerState.playerParams.maxVolume,
            timer = playerHelper.selectHandler(crossfading)
          )
          scheduleCrossfadeCheck()
        }
      }
    }
  }

  /**
   * Resumes playback after the seek if the player was playing before it. A progress event with the
   * new position goes out at once.
   */
  fun seekTo(position: Long) {
    if (playerState.isActive) return
    taskQueue.runOnMainThread {
      val currentlyPlaying = activePlayer.isPlaying
      activePlayer.seekTo(position)
      getReactContext(context)?.let {
        sendMapEvent(it, "IM_PLAYER_TRACK_PROGRESS", buildEventParams(activePlayer))
      }
      if (currentlyPlaying) {
        activePlayer.setPlayWhenReady(true)
      }
    }
  }

  /**
   * reason.name is added as changeReason on top of the given state map and sent as
   * IM_PLAYER_TRACK_CHANGED.
   */
  fun emitPlayerStateChange(
    reason: SwitchReason,
    mappedPlayerState: Map<String, Any>
  ) {
    val changeMap = mapOf("changeReason" to reason.name)
    taskQueue.runOnMainThread {
      getReactContext(context)?.let {
        sendMapEvent(it, "IM_PLAYER_TRACK_CHANGED", mappedPlayerState.plus(changeMap))
      }
    }
  }

  fun pause() = fadeOutAndPause()

  fun setReadyCallback(listener: (ExoPlayer) -> Unit) {
    taskQueue.runOnMainThread { this.readyCallback = listener }
  }

  /**
   * The timestamp arrives in seconds and is turned into milliseconds, so 90 becomes 90 000. Track
   * and audio-story modes activate the session and start the sleep timer; other modes deactivate
   * the session and stop the timer.
   */
  fun setPlaylist(playlist: Playlist, index: Int, timestamp: Int, autoPlay: Boolean = false) {
    if (playlist.tracks.isEmpty()) return
    taskQueue.runOnMainThread {
      setPlaybackMode(playlist.backgroundMode)
      applyPlaylist(playlist, index, timestamp * 1000L, autoPlay)
      if (playerState.isActive) return@runOnMainThread
      if (playlist.backgroundMode is PlayerMode.TrackMode || playlist.backgroundMode is PlayerMode.AudioStoryMode) {
        playerHelper.setSessionActive(true)
        playerState.sleepTimer.start { onSleepFinished() }
      } else {
        playerHelper.setSessionActive(false)
        playerState.sleepTimer.stop()
      }
    }
  }

  /**
   * Stores the new value and clears any remaining time. Zero, or a mode other than track or story,
   * cancels the timer. A paused player also cancels it and reports the full value as progress. A
   * playing player starts it with seconds multiplied by 1000.
   */
  fun setSleepTimer(seconds: Int) {
    taskQueue.runOnMainThread {
      playerState.setSleepTimer(seconds)
      playerState.sleepTimer.clearRemainingMillis()
      val playlist = playerState.playlist
      val isUnsupportedMode = playlist.backgroundMode != PlayerMode.TrackMode &&
        playlist.backgroundMode != PlayerMode.AudioStoryMode
      if (seconds == 0 || isUnsupportedMode) {
        playerState.sleepTimer.cancelTimer()
      } else if (!activePlayer.isPlaying) {
        playerState.sleepTimer.cancelTimer()
        getReactContext(context)?.let {
          sendMapEvent(it, "IM_SLEEP_TIMER_PROGRESS", mapOf("sleepTimerProgress" to seconds))
        }
      } else {
        playerState.sleepTimer.start(seconds * 1000L, onSleepFinished)
      }
    }
  }

  fun setPlayerVolume(volume: Float) {
    taskQueue.runOnMainThread {
      activePlayer.setVolume(volume)
    }
  }

  /**
   * Builds a new player without audio-focus handling and moves the listener onto it. It loads the
   * same media silently at the requested index and position and stores it as the secondary player.
   * The new player then fades in on the primary handler while the old primary fades out on the
   * secondary handler.
   */
  private fun crossfade(index: Int, currentPosition: Long) {
    if (playerState.isActive) return
    if (crossfading) {
      // A crossfade is already running, try again shortly
      scope.launch {
        delay(500)
        crossfade(index, currentPosition)
      }
      return
    }
    taskQueue.runOnMainThread {
      val player = createPlayer(handleAudioFocus = false)
      activePlayer.removeListener(playerListener)
      player.addListener(playerListener)
      // Once secondaryPlayer is assigned below, activePlayer resolves to the new instance.
      crossfading = true
      player.setMediaItems(playerState.mediaItems)
      player.prepare()
      player.setVolume(0f)
      player.seekTo(index, currentPosition)
      if (secondaryPlayer !== primaryPlayer) secondaryPlayer.release()
      secondaryPlayer = player
      readyCallback?.invoke(player)
      scheduleCrossfadeCheck()
      fadeTo(
        player = player,
        seconds = 3.0f,
        startVolume = 0f,
        targetVolume = playerState.playerParams.maxVolume,
        maxVolume = playerState.playerParams.maxVolume,
        timer = playerHelper.primaryHandler
      )
      fadeOut(
        player = primaryPlayer,
        seconds = 3.0f,
        maxVolume = playerState.playerParams.maxVolume,
        timer = playerHelper.secondaryHandler
      ) {
        // Pauses and releases the outgoing player, stores the incoming one as primary and hands it
        // to the helper; the incoming one gets the listener and handles audio focus.
        primaryPlayer.apply {
          this.setPlayWhenReady(false)
          this.release()
          primaryPlayer = player
          primaryPlayer.addListener(playerListener)
          playerHelper.setPlayer(primaryPlayer)
          primaryPlayer.setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(C.USAGE_MEDIA)
              .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
              .build(),
            true
          )
        }
        crossfading = false
      }
    }
  }

  /**
   * Returns an empty string when the active index falls outside the playlist.
   */
  private fun resolveCurrentTrackId(): String {
    val currentIndex = activePlayer.currentMediaItemIndex
    val tracks = playerState.playlist.tracks
    return tracks.getOrNull(currentIndex)?.id ?: ""
  }

  /**
   * Attached to whichever player is current; forwards ExoPlayer callbacks as React events.
   */
  inner class PlayerEventListener : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      super.onPlaybackStateChanged(playbackState)
      // Only audio stories react when playback ends. Without repeat, the end is reported as a
      // track end. With repeat-one, the player seeks to the start and play() is called on it.
      if (playbackState == Player.STATE_ENDED) {
        when (playerState.playerParams.backgroundMode) {
          is PlayerMode.TrackMode -> {}

          is PlayerMode.AudioStoryMode -> {
            when (playerState.playerParams.repeatMode) {
              RepeatMode.RepeatNone -> {
                val params = buildEventParams()
                emitPlayerStateChange(SwitchReason.TrackEnd, params)
              }

              RepeatMode.RepeatOne -> {
                activePlayer.seekTo(0)
                activePlayer.play()
              }

              RepeatMode.RepeatAll -> {}
            }
          }

          is PlayerMode.SceneMode -> {}
          is PlayerMode.UiMode -> {}
        }
      }
    }

    /**
     * The trackId comes from the active player's current index, which may differ from the player
     * that is loading.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {
      val event = if (isLoading) "IM_TRACK_LOAD_START" else "IM_TRACK_LOAD_COMPLETE"
      val trackId = resolveCurrentTrackId()
      getReactContext(context)?.let {
        sendMapEvent(it, event, mapOf("trackId" to trackId))
      }
    }

    /**
     * The message falls back to the error code name when ExoPlayer gives none.
     */
    override fun onPlayerError(error: PlaybackException) {
      super.onPlayerError(error)
      getReactContext(context)?.let {
        sendMapEvent(
          it,
          "IM_PLAYER_TRACK_PLAY_ERROR",
          mapOf("code" to error.errorCode, "message" to (error.message ?: error.errorCodeName))
        )
      }
    }

    /**
     * Only seek-caused transitions emit here; automatic moves to the next item are reported from
     * onPositionDiscontinuity.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
      if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) return
      val params = buildEventParams()
      emitPlayerStateChange(SwitchReason.ManualSwitch, params)
    }

    /**
     * Play and pause events are suppressed while isActive is set.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
      if (playerState.isActive) return
      if (isPlaying) {
        schedulePlayEvent()
      } else {
        schedulePauseEvent()
      }
    }

    /**
     * Every discontinuity re-arms the crossfade check from the new position. Automatic transitions
     * count as track ends. Seeks count as manual switches only when they land on a different item.
     */
    override fun onPositionDiscontinuity(
      oldPosition: Player.PositionInfo,
      newPosition: Player.PositionInfo,
      reason: Int
    ) {
      scheduleCrossfadeCheck()
      if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
        val params = buildEventParams()
        emitPlayerStateChange(SwitchReason.TrackEnd, params)
      } else if (reason == Player.DISCONTINUITY_REASON_SEEK &&
        oldPosition.mediaItemIndex != newPosition.mediaItemIndex
      ) {
        val params = buildEventParams()
        emitPlayerStateChange(SwitchReason.ManualSwitch, params)
      }
    }
  }

  /**
   * Counts down once a second for the given length. It sends progress only while the React host is
   * resumed and this player is playing.
   */
  inner class ProgressTimer(
    private val player: ExoPlayer,
    millis: Long
  ) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
      val reactContext = getReactContext(context) ?: return
      if (reactContext.lifecycleState == LifecycleState.RESUMED) {
        if (player.isPlaying) {
          getReactContext(context)?.let {
            sendMapEvent(it, "IM_PLAYER_TRACK_PROGRESS", buildEventParams(player))
          }
        }
      }
    }

    override fun onFinish() {}
  }

  /**
   * Audio attributes, repeat and mode settings are applied in a coroutine on scope, so they may
   * take effect after the player has been returned.
   */
  private fun createPlayer(handleAudioFocus: Boolean = true): ExoPlayer {
    val player = exoPlayerFactory.createPlayer()
    val audioAttributes = AudioAttributes.Builder()
      .setUsage(C.USAGE_MEDIA)
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .build()
    scope.launch {
      player.setAudioAttributes(audioAttributes, handleAudioFocus)
      applyWakeMode(player)
      applyRepeatMode(player)
    }
    return player
  }

  /**
   * In track and story modes, clears the helper's timers, starts the progress timer and schedules
   * crossfadeIfNeeded two seconds before the end. Example: duration 180 000 ms and position 30 000
   * ms give remainingTime 150 000 and triggerTime 148 000. With under two seconds left, no fade is
   * scheduled.
   */
  private fun scheduleCrossfadeCheck(player: ExoPlayer = this.activePlayer) {
    playerHelper.releaseTimers()
    val currentPlaylist = playerState.playlist
    val isTrackMode = currentPlaylist.backgroundMode == PlayerMode.TrackMode ||
      currentPlaylist.backgroundMode == PlayerMode.AudioStoryMode
    if (!isTrackMode) return
    // Duration is not known yet, check again later
    if (player.duration < 0) {
      // Polls every 500 ms until ExoPlayer reports a duration.
      Handler(Looper.getMainLooper())
        .postDelayed({ rescheduleCrossfade() }, 500L)
      return
    }
    val remainingTime = player.duration - player.currentPosition
    // remainingTime is in milliseconds, the progress timer's length.
    scheduleProgressTimer(player, remainingTime)
    // Start fading out two seconds before the track ends
    val triggerTime = remainingTime - 2000L
    if (remainingTime > 0 && triggerTime > 0) {
      playerHelper.mainHandler.postDelayed(
        { crossfadeIfNeeded(player) },
        triggerTime
      )
    }
  }

  private fun rescheduleCrossfade() {
    scheduleCrossfadeCheck()
  }

  /**
   * Does nothing for an idle player. After the fade-out, if hasNextMediaItem() returns true, it calls seekToNextMediaItem(),
   * reports a track end and fades back in. Otherwise it only cancels the sleep timer.
   */
  private fun crossfadeIfNeeded(player: ExoPlayer) {
    if (player.playbackState != Player.STATE_IDLE) {
      fadeOut(
        player = player,
        seconds = 2.5f,
        maxVolume = playerState.playerParams.maxVolume,
        timer = playerHelper.selectHandler(crossfading)
      ) {
        if (player.hasNextMediaItem()) {
          player.seekToNextMediaItem()
          val params = buildEventParams()
          emitPlayerStateChange(SwitchReason.TrackEnd, params)
          fadeTo(
            player = player,
            seconds = 2.5f,
            startVolume = 0f,
            targetVolume = playerState.playerParams.maxVolume,
            maxVolume = playerState.playerParams.maxVolume,
            timer = playerHelper.selectHandler(crossfading)
          )
        } else {
          playerState.sleepTimer.cancelTimer()
        }
      }
    }
  }

  /**
   * Stops the sleep timer, and if nothing is playing, does nothing more. The index is captured
   * first so the stop event names the track that was playing. Timers are released and the helper's
   * player is cleared at once, while stop and clearMediaItems wait for the slow fade to finish.
   */
  fun stopPlayback() {
    taskQueue.runOnMainThread {
      playerState.sleepTimer.stop()
      if (!activePlayer.isPlaying) return@runOnMainThread
      val currentIndex = activePlayer.currentMediaItemIndex
      fadeOut(
        player = activePlayer,
        seconds = 0.2f,
        maxVolume = playerState.playerParams.maxVolume,
        timer = playerHelper.selectHandler(crossfading)
      ) {
        activePlayer.stop()
        activePlayer.clearMediaItems()
      }
      playerHelper.releaseTimers()
      playerHelper.setPlayer(null)
      getReactContext(context)?.let {
        sendMapEvent(
          it,
          "IM_PLAYER_TRACK_STOP",
          buildEventParams(index = currentIndex)
        )
      }
    }
  }

  /**
   * UI and scene modes stop the service, clear the helper's player, call setHandleAudioBecomingNoisy(false) and start
   * listening to the host lifecycle. Track and story modes drop the lifecycle listener and call
   * setHandleAudioBecomingNoisy(true).
   */
  fun setPlaybackMode(playlistType: PlayerMode) {
    taskQueue.runOnMainThread {
      when (playlistType) {
        PlayerMode.UiMode, PlayerMode.SceneMode -> {
          playerHelper.serviceBinder?.stopPlaybackService()
          playerHelper.setPlayer(null)
          activePlayer.setHandleAudioBecomingNoisy(false)
          val reactContext = getReactContext(context)
          reactContext?.addLifecycleEventListener(lifecycleListener)
        }

        PlayerMode.TrackMode, PlayerMode.AudioStoryMode -> {
          val reactContext = getReactContext(context)
          reactContext?.removeLifecycleEventListener(lifecycleListener)
          activePlayer.setHandleAudioBecomingNoisy(true)
        }
      }
    }
  }

  /**
   * Counts down the interval, in milliseconds, and hands the timer to the helper's
   * startProgressTimer.
   */
  private fun scheduleProgressTimer(player: ExoPlayer, interval: Long) {
    taskQueue.runOnMainThread {
      val task = ProgressTimer(player, interval)
      playerHelper.startProgressTimer(task)
    }
  }

  /**
   * Maps mode and repeat setting to an ExoPlayer repeat mode. UI and scene modes never repeat;
   * track and story modes follow repeatMode.
   */
  fun applyRepeatMode(player: ExoPlayer = activePlayer) {
    taskQueue.runOnMainThread {
      val playerMode = playerState.playlist.backgroundMode
      val mode = when (playerMode) {
        PlayerMode.UiMode, PlayerMode.SceneMode -> {
          Player.REPEAT_MODE_OFF
        }

        PlayerMode.TrackMode, PlayerMode.AudioStoryMode -> {
          when (playerState.playerParams.repeatMode) {
            RepeatMode.RepeatNone -> Player.REPEAT_MODE_OFF
            RepeatMode.RepeatOne -> Player.REPEAT_MODE_ONE
            RepeatMode.RepeatAll -> Player.REPEAT_MODE_ALL
          }
        }
      }
      player.setRepeatMode(mode)
    }
  }

  /**
   * Sets wake mode NONE (0) in UI and scene modes and NETWORK (2) in track and story modes.
   */
  fun applyWakeMode(player: ExoPlayer = activePlayer) {
    taskQueue.runOnMainThread {
      when (playerState.playerParams.backgroundMode) {
        PlayerMode.UiMode, PlayerMode.SceneMode -> {
          player.setWakeMode(C.WAKE_MODE_NONE)
        }

        PlayerMode.TrackMode, PlayerMode.AudioStoryMode -> {
          player.setWakeMode(C.WAKE_MODE_NETWORK)
        }
      }
    }
  }

  /**
   * Reloads the whole media list into the active player, seeks, notifies readyCallback and re-arms
   * the crossfade check. It then fades in from zero, at 3.0 on a first start and 2.5 after a
   * fade-out.
   */
  private fun playTrack(index: Int, currentPosition: Long, initialChange: Boolean) {
    if (playerState.isActive) return
    taskQueue.runOnMainThread {
      applyRepeatMode()
      applyWakeMode()
      activePlayer.clearMediaItems()
      activePlayer.setMediaItems(playerState.mediaItems)
      activePlayer.prepare()
      activePlayer.seekTo(index, currentPosition)
      readyCallback?.invoke(activePlayer)
      scheduleCrossfadeCheck()
      fadeTo(
        player = activePlayer,
        seconds = if (initialChange) 3.0f else 2.5f,
        startVolume = 0f,
        targetVolume = playerState.playerParams.maxVolume,
        maxVolume = playerState.playerParams.maxVolume,
        timer = playerHelper.selectHandler(crossfading)
      )
    }
  }

  companion object
}
