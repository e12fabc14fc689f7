package co.cyrelor.modules.player

import android.os.Looper
import android.os.SystemClock
import co.cyrelor.MainApplication
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import co.cyrelor.modules.ivan.IvanModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    fun wav(f: File, seconds: Int) {
        val rate = 8000; val n = rate * seconds
        RandomAccessFile(f, "rw").use { o ->
            val b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) b.putShort((Math.sin(i * 0.2) * 8000).toInt().toShort())
            o.write(b.array())
        }
    }

    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        wav(File(app.externalCacheDir, "a.wav"), 10)
        wav(File(app.externalCacheDir, "b.wav"), 10)
        val rim = app.reactNativeHost.reactInstanceManager
        val ctx = rim.currentReactContext!!
        ctx.onHostResume(null)
        ctx.addJSEventListener { name, data -> println("${SystemClock.uptimeMillis()} EVENT $name $data") }
        val m = rim.getNativeModule("BRTIvanModule") as IvanModule
        fun p(tag: String) = PromiseImpl({ println("${SystemClock.uptimeMillis()} $tag resolve ${it.toList()}") }, { println("$tag reject ${it.toList()}") })
        val t = WritableNativeMap()
        for (id in listOf("a", "b")) t.putMap(id, WritableNativeMap().apply { putString("name", "N$id"); putString("author", "A"); putString("analyticsName", id); putString("filename", "$id.wav") })
        val cfg = WritableNativeMap().apply { putMap("tracks", t); putString("loopState", "IMODULE_LOOP_NONE"); putDouble("musicVolume", 0.8); putDouble("sleepTimer", 60.0) }
        m.init(cfg, p("init"))
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(100))
        m.playTracks(WritableNativeArray().apply { pushString("a"); pushString("x"); pushString("b") }, 0, 0, "IMODULE_MODE_TRACK", null, p("play"))
        repeat(60) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
        val pl = m.cyrelorPlayer.activePlayer
        println("state=${pl.playbackState} pos=${pl.currentPosition} dur=${pl.duration} playing=${pl.isPlaying} vol=${pl.volume}")
        m.pause(p("pause"))
        repeat(20) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
        println("state=${pl.playbackState} pos=${pl.currentPosition} dur=${pl.duration} playing=${pl.isPlaying} vol=${pl.volume}")
    }
}
