// Stands for a device's AudioTrack (host behaviour for the runner and the tests, named in robolectric.properties):
// Robolectric's AudioTrack, with its play head moving at the track's sample rate on the (fake) clock, like a real device's,
// instead of jumping to whatever was written.
package host.shadows

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastTime = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames = minOf(written, playedFrames + (now - lastTime) * track.sampleRate / 1000)
        }
        lastTime = now
        return playedFrames.toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        lastTime = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
    }
}
