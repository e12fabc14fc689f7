/*
 * Plays a playlist for a React module and reports track, progress, load and error events through
 * sendEvent. Every start, stop, skip and duck is eased by a volume ramp. Public calls act on
 * selectPlayer(), which returns secondaryPlayer only while crossfading is set. beginNewTrack
 * raises a fresh player while the old one fades, then makes the fresh one primary. Starting a ramp
 * first empties its Handler, so a later fade on the same Handler cancels an earlier one along with
 * its callback.
 */
package co.cyrelor.modules.ivan

import android.os.CountDownTimer
import android.os.Handler
import co.cyrelor.billing.sendEvent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.m0
import com.google.android.exoplayer2.n0
import com.google.android.exoplayer2.source.q
import com.google.android.exoplayer2.source.x
import com.google.android.exoplayer2.source.z
import com.google.android.exoplayer2.w0

/**
 * 播放器：持有两个 ExoPlayer 实例实现交叉淡入淡出，
 * 负责进度推送、事件回调和播放状态管理。
 */
internal class TrackPlayer(
        private val reactContext: ReactApplicationContext,
        private var params: PlayerParams
) {
  /**
   * setPlaylist compares against Playlist.empty to detect the first load. This is declared before
   * the players because createPlayer's applyFocusMode reads it.
   */
  private var playlist: Playlist = Playlist.empty
  private var primaryPlayer = createPlayer()
  private var secondaryPlayer = createPlayer()

  /**
   * Handler() binds to the Looper of the thread that first reads each lazy property.
   * primaryHandler only carries the auto-advance task; the other two carry volume ramps.
   */
  private val primaryHandler: Handler by lazy { Handler() }
  private val secondaryHandler: Handler by lazy { Handler() }
  private val fadeHandler: Handler by lazy { Handler() }

  /** 当前正在交叉淡入淡出的阶段标志 */
  private var crossfading = false

  private var progressTimer: CountDownTimer? = null
  private var mediaSource = q()
  private var trackListener: ((w0) -> Unit)? = null

  private val sourceFactory by lazy {
    MediaSourceFactory(reactContext)
  }

  /** ExoPlayer 事件转发监听 */
  private val playerListener = object : n0.a {
    // Playback state 4 emits a TrackEnd change and then IM_PLAYER_TRACK_STOP; all other states are
    // ignored.
    override fun A(playWhenReady: Boolean, playbackState: Int) {
      when (playbackState) {
        4 -> {
          emitTrackChanged(TrackChangeReason.TrackEnd)
          sendEvent(
            reactContext,
            "IM_PLAYER_TRACK_STOP",
            buildTrackInfo(selectPlayer(), selectPlayer().s())
          )
        }
        else -> {}
      }
    }

    override fun e(isLoading: Boolean) {
      val event = if (isLoading) "IM_TRACK_LOAD_START" else "IM_TRACK_LOAD_COMPLETE"
      sendEvent(reactContext, event, buildTrackInfo(selectPlayer(), selectPlayer().s()))
    }
    // Every call reschedules the auto-advance against the active player's remaining time, and
    // value 0 also emits TrackEnd.
    override fun f(state: Int) {
      scheduleAutoAdvance(selectPlayer())
      when (state) {
        0 -> emitTrackChanged(TrackChangeReason.TrackEnd)
        else -> {}
      }
    }
    override fun j(error: ExoPlaybackException) {
      m0.e(this, error)
      val errorInfo = mapOf("code" to error.f, "message" to error.message)
      sendEvent(reactContext, "IM_PLAYER_TRACK_PLAY_ERROR", errorInfo)
    }
  }

  /**
   * This must follow playerListener's initialiser, because initialisers and init blocks run in
   * source order. Players created later get the listener through createRegisteredPlayer.
   */
  init {
    primaryPlayer.o(playerListener)
  }

  /* ------------------- 公共 API ------------------- */

  fun isPlaying2(): Boolean = selectPlayer().isPlaying

  /** 跳到下一首（带淡入淡出） */
  fun skipNext() {
    // The callback runs on whatever selectPlayer returns when the 2.5 s ramp ends, then fades back
    // in and restarts the auto-advance.
    fadeOutPlayer(selectPlayer(), 2.5f, callback = {
      selectPlayer().c()
      emitTrackChanged(TrackChangeReason.ManualSwitch)
      fadeIn(selectPlayer(), 2.5f)
      scheduleAutoAdvance(selectPlayer())
    })
  }

  /** 暂停播放 */
  fun pause() {
    if (selectPlayer().isPlaying) {
      // Clearing the advance task keeps it from switching tracks mid-fade. The pause event is sent
      // at once, not after the 0.2 s fade.
      cancelPendingCallbacks()
      fadeOutPlayer(selectPlayer(), 0.2f, callback = {
        selectPlayer().t(false)
      })
      sendEvent(reactContext, "IM_PLAYER_TRACK_PAUSE", buildTrackInfo(selectPlayer(), selectPlayer().s()))
    }
  }

  /** 继续播放 */
  fun play() {
    // fadeIn empties the ramp Handler, so calling play within 0.2 s of pause cancels the pending
    // fade-out and its t(false) callback.
    fadeIn(selectPlayer(), 0.2f)
    scheduleAutoAdvance(selectPlayer())
    sendEvent(reactContext, "IM_PLAYER_TRACK_PLAY", buildTrackInfo(selectPlayer(), selectPlayer().s()))
  }

  /** 设置播放列表并从指定位置开始播放 */
  fun setPlaylist(newPlaylist: Playlist, trackIndex: Int, start: Long) {
    cancelPendingCallbacks()
    // trackChanged needs a different backgroundMode and, unless this is the first playlist, a
    // different track id. The old id is read before playlist is replaced.
    val isFirst = playlist == Playlist.empty
    val modeChanged = newPlaylist.backgroundMode != playlist.backgroundMode
    val trackChanged = modeChanged && (
      isFirst || newPlaylist.getTrack(trackIndex).id != playlist.getTrack(selectPlayer().s()).id
    )
    playlist = newPlaylist
    mediaSource = sourceFactory.createMediaSource(newPlaylist)

    // A first load or an idle player loads at once with a 3 s fade-in. A mode and track change
    // crossfades into a new player. Otherwise the current player fades out for 2.5 s, then
    // reloads.
    if (isFirst || !selectPlayer().isPlaying) {
      loadTrack(trackIndex, start, loadAudioFile = true)
    } else if (trackChanged) {
      // 不同模式且 track id 不同 → crossfade
      beginNewTrack(trackIndex, start)
    } else {
      fadeOutPlayer(selectPlayer(), 2.5f, callback = {
        loadTrack(trackIndex, start, loadAudioFile = false)
      })
    }
  }

  /** 上一首或重播当前 */
  fun restartOrPrevious() {
    val player = selectPlayer()
    // At 7200 ms the track restarts at 0. At 5000 ms or less it fades out and calls E() on the
    // player captured here.
    if (player.currentPosition > 5000) {
      seekTo(0L)
      sendEvent(reactContext, "IM_PLAYER_TRACK_PROGRESS", buildTrackInfo(player, selectPlayer().s()))
    } else {
      fadeOutPlayer(player, 2.5f, callback = {
        player.E()
        emitTrackChanged(TrackChangeReason.ManualSwitch)
        fadeIn(player, 2.5f)
        scheduleAutoAdvance(selectPlayer())
      })
    }
  }

  /** 跳转到指定时间 */
  fun seekTo(position: Long) {
    val player = selectPlayer()
    player.F(position)
    sendEvent(reactContext, "IM_PLAYER_TRACK_PROGRESS", buildTrackInfo(player, selectPlayer().s()))
  }

  /** 闪避：降低音量避让其他音频 */
  fun setDucked(ducked: Boolean) {
    // A paused player stays paused: fadeIn would start it.
    if (!selectPlayer().isPlaying) return
    if (ducked) {
      // A ramp also runs downward when the volume is above target. With maxVolume 0.8, ducking
      // settles at 0.24.
      fadeIn(selectPlayer(), 2.8f, targetVolume = 0.3f * params.maxVolume)
    } else {
      fadeIn(selectPlayer(), 2.8f, targetVolume = params.maxVolume)
    }
  }

  fun setWakeMode(enabled: Boolean) {
    selectPlayer().i0(enabled)
  }

  fun setParams(newParams: PlayerParams) {
    params = newParams
    // applyFocusMode targets the active player, while applyRepeatMode always targets
    // primaryPlayer.
    applyFocusMode(selectPlayer())
    applyRepeatMode(primaryPlayer)
  }

  fun setTrackListener(listener: (w0) -> Unit) {
    trackListener = listener
  }

  fun setVolume(volume: Float) {
    selectPlayer().k0(volume)
  }

  /** 停止播放，重置 Handler */
  fun stop() {
    if (selectPlayer().isPlaying) {
      // The index is captured before the fade so the event names the track that was playing.
      // cancelPendingCallbacks leaves the ramp Handler alone, so the l(true) callback still runs.
      val trackIndex = selectPlayer().s()
      fadeOutPlayer(selectPlayer(), 0.2f, callback = {
        selectPlayer().l(true)
      })
      cancelPendingCallbacks()
      sendEvent(reactContext, "IM_PLAYER_TRACK_STOP", buildTrackInfo(selectPlayer(), trackIndex))
    }
  }

  /* ------------------- 内部方法 ------------------- */

  /** 加载音轨并添加到播放器 */
  private fun loadTrack(trackIndex: Int, start: Long, loadAudioFile: Boolean) {
    applyFocusMode(selectPlayer())
    applyRepeatMode(primaryPlayer)
    selectPlayer().f0(mediaSource)
    selectPlayer().i(trackIndex, start)
    trackListener?.invoke(selectPlayer())
    scheduleAutoAdvance(selectPlayer())
    fadeIn(selectPlayer(), if (loadAudioFile) 3.0f else 2.5f)
  }

  /** 开始新曲目：创建新播放器，准备好音轨后淡入交叉淡化 */
  private fun beginNewTrack(trackIndex: Int, start: Long) {
    // From here on, selectPlayer and selectHandler return secondaryPlayer and fadeHandler, though
    // secondaryPlayer is only reassigned on the last line.
    crossfading = true
    val newPlayer = createRegisteredPlayer()
    val callback: () -> Unit = { scheduleAutoAdvance(selectPlayer()) }
    prepareSource(newPlayer, mediaSource, callback)
    newPlayer.i(trackIndex, start)
    newPlayer.k0(0f)
    trackListener?.invoke(newPlayer)
    // The ramps run on separate Handlers so neither clears the other. When the old player's 3 s
    // fade ends, primaryPlayer becomes newPlayer, both fields then hold it and the crossfade ends.
    fadeIn(newPlayer, 3.0f, 0f, handler = fadeHandler)
    fadeOutPlayer(primaryPlayer, 3.0f, handler = secondaryHandler, callback = {
      primaryPlayer.t(false)
      primaryPlayer.release()
      primaryPlayer = newPlayer
      crossfading = false
    })
    secondaryPlayer = newPlayer
  }

  /** 检查当前曲目播放进度，接近结尾时淡出并切换到下一曲 */
  private fun scheduleAutoAdvance(player: w0) {
    cancelPendingCallbacks()
    val shouldSchedule = playlist.backgroundMode == Mode.TrackMode ||
      playlist.backgroundMode == Mode.AudioStoryMode
    if (shouldSchedule) {
      if (player.duration < 0) {
        // This retry is posted on a new Handler, which cancelPendingCallbacks does not reach.
        Handler().postDelayed({ scheduleAutoAdvance(player) }, 500)
        return
      }
      val remaining = player.duration - player.currentPosition
      startProgressTimer(selectPlayer(), remaining)
      // For example, duration 180000 and position 60000 give a remaining time of 120000 and a
      // delay of 118000 ms. rampVolume then shortens the 2.5 s fade to the time left.
      val advanceDelay = remaining - 2000
      if (remaining > 0 && advanceDelay > 0) {
        primaryHandler.postDelayed({
          if (selectPlayer().D() != 1) {
            fadeOutPlayer(selectPlayer(), 2.5f, callback = {
              if (selectPlayer().hasNext()) {
                selectPlayer().c()
                emitTrackChanged(TrackChangeReason.TrackEnd)
                fadeIn(selectPlayer(), 2.5f)
              }
            })
          }
        }, advanceDelay)
      }
    }
  }

  /** 每秒更新播放进度事件 */
  private fun startProgressTimer(player: w0, totalRemaining: Long) {
    progressTimer?.cancel()
    progressTimer = object : CountDownTimer(totalRemaining, 1000) {
      override fun onTick(leftMs: Long) {
        // Progress is sent each second only while the context is RESUMED and the given player is
        // playing.
        if (reactContext.lifecycleState == LifecycleState.RESUMED && player.isPlaying) {
          sendEvent(reactContext, "IM_PLAYER_TRACK_PROGRESS", buildTrackInfo(player, selectPlayer().s()))
        }
      }
      override fun onFinish() {}
    }.start()
  }

  private fun emitTrackChanged(reason: TrackChangeReason) {
    val changeParams = mapOf("changeReason" to reason.reason)
    val info = buildTrackInfo(selectPlayer(), selectPlayer().s())
    sendEvent(reactContext, "IM_PLAYER_TRACK_CHANGED", info + changeParams)
  }

  private fun buildTrackInfo(player: w0, trackIndex: Int): Map<String, Any> {
    // An index outside the playlist yields an empty trackId.
    val trackId = playlist.tracks.getOrNull(trackIndex)?.id ?: ""
    return mapOf(
      "trackId" to trackId,
      "index" to trackIndex,
      "progress" to player.currentPosition / 1000L,
      // 时长未知时上报 0
      "duration" to if (player.duration == -9223372036854775807L) 0L else player.duration / 1000L
    )
  }

  /* ------------------- 淡入淡出 ------------------- */

  private fun fadeIn(
    player: w0,
    maxSeconds: Float,
    startVolume: Float = player.d0(),
    targetVolume: Float = params.maxVolume,
    handler: Handler = selectHandler(),
    callback: () -> Unit = {}
  ) {
    // t(true) runs before the ramp. Any ramp already on this Handler stops without its callback.
    player.t(true)
    handler.removeCallbacksAndMessages(null)
    rampVolume(player, startVolume, targetVolume, maxSeconds, handler = handler, callback = callback)
  }

  private fun fadeOutPlayer(
    player: w0,
    maxSeconds: Float,
    handler: Handler = selectHandler(),
    callback: () -> Unit = {}
  ) {
    handler.removeCallbacksAndMessages(null)
    rampVolume(player, player.d0(), 0f, maxSeconds, handler = handler, callback = callback)
  }

  /**
   * 渐变音量：指数曲线。
   * frequency = 每秒采样次数，rate = 曲线指数，maxSeconds = 最大持续时间。
   */
  private fun rampVolume(
    player: w0,
    startFrom: Float,
    volume: Float,
    maxSeconds: Float,
    rate: Float = 2f,
    frequency: Float = 30f,
    handler: Handler,
    callback: () -> Unit
  ) {
    var step = 0
    handler.post(object : Runnable {
      override fun run() {
        val duration = player.duration
        if (duration < 0) {
          handler.postDelayed(this, 500)
          return
        }
        // This is recomputed every tick, so the ramp lasts the smaller of maxSeconds and the
        // seconds left. With 1.2 s left, a 2.5 s fade becomes 36 steps instead of 75.
        val sourceRemaining = (duration - player.currentPosition) / 1000f
        val gradientSeconds = Math.min(maxSeconds, kotlin.math.abs(sourceRemaining))
        val progress = (step / (frequency * gradientSeconds)).coerceAtLeast(0f).coerceAtMost(1f)
        val target = volume.coerceAtMost(params.maxVolume)
        // A rising ramp follows p·e^(2(p−1)), which gives 18% of the range at p 0.5. A falling
        // ramp, (1−p)·e^(−2p), drops fast early. Both reach target exactly at p 1.
        val newVolume = if (startFrom < target) {
          progress * kotlin.math.exp(rate * (progress - 1)) * (target - startFrom) + startFrom
        } else {
          (1 - progress) * kotlin.math.exp(rate * -progress) * (startFrom - target) + target
        }
        player.k0(newVolume)
        step++
        if (step.toFloat() <= frequency * gradientSeconds) {
          handler.postDelayed(this, (1 / frequency * 1000).toLong())
        } else {
          callback()
        }
      }
    })
  }

  /* ------------------- 基础设施 ------------------- */

  private fun createPlayer(): w0 {
    val player: w0 = w0.b(reactContext).a()
    player.k0(params.maxVolume)
    applyRepeatMode(player)
    applyFocusMode(player)
    return player
  }

  private fun createRegisteredPlayer(): w0 {
    val player = createPlayer()
    addPlayerListener(player)
    return player
  }

  private fun addPlayerListener(player: w0) {
    // The listener leaves the outgoing player, which stays primary until its fade-out ends.
    reactContext.runOnUiQueueThread(object : Runnable {
      override fun run() {
        primaryPlayer.r(playerListener)
        player.o(playerListener)
      }
    })
  }

  private fun applyFocusMode(player: w0) {
    reactContext.runOnUiQueueThread(object : Runnable {
      override fun run() {
        // UiMode and SceneMode pass 1. The track modes pass 0, 1 or 2 for None, One or All.
        val wake = when (playlist.backgroundMode) {
          Mode.UiMode, Mode.SceneMode -> 1
          Mode.TrackMode, Mode.AudioStoryMode -> when (params.repeatMode) {
            LoopMode.None -> 0
            LoopMode.One -> 1
            LoopMode.All -> 2
          }
        }
        player.h(wake)
      }
    })
  }

  private fun applyRepeatMode(player: w0) {
    when (params.backgroundMode) {
      Mode.UiMode, Mode.SceneMode -> player.l0(0)
      Mode.TrackMode, Mode.AudioStoryMode -> player.l0(2)
    }
  }

  /** 准备音轨源并注册完成回调 */
  private fun prepareSource(player: w0, source: x, callback: () -> Unit) {
    // The callback fires on p(), or on B() with a positive g, and can fire more than once.
    source.c(Handler(), object : z {
      override fun B(windowIndex: Int, mediaPeriodId: x.a?, loadEventInfo: z.b?, mediaLoadData: z.c?) {
        if (mediaLoadData != null && mediaLoadData.g > 0) callback()
      }
      override fun p(windowIndex: Int, mediaPeriodId: x.a?) { callback() }
    })
    player.f0(source)
  }

  private fun selectPlayer(): w0 = if (crossfading) secondaryPlayer else primaryPlayer

  private fun selectHandler(): Handler = if (crossfading) fadeHandler else secondaryHandler

  private fun cancelPendingCallbacks() {
    primaryHandler.removeCallbacksAndMessages(null)
    progressTimer?.cancel()
  }
}
