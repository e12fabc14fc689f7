package co.cyrelor.modules

import android.app.Activity
import androidx.core.content.FileProvider
import co.cyrelor.MainActivity
import co.cyrelor.MainApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The modules as MainApplication's React host builds them, a JavaScript side that records events, and promise answers. */
abstract class ModulesTestBase {
    protected val app = RuntimeEnvironment.getApplication() as MainApplication
    protected val manager get() = app.reactNativeHost.reactInstanceManager
    protected val context: ReactContext get() = manager.currentReactContext!!
    protected val events = mutableListOf<Pair<String, Any?>>()

    init {
        // FileProvider keeps the roots of the first app it served, and each test's app has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        context.addJSEventListener { name, data -> synchronized(events) { events += name to plain(data) } }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T> module(name: String): T = manager.getNativeModule(name) as T

    protected fun openActivity(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Resolved value or rejection map {code, message}, after the main looper ran. */
    protected class Answer {
        var resolved: Any? = null
        var rejected: Map<String, Any?>? = null
        var settled = false
        val promise: Promise = PromiseImpl(
            { settled = true; resolved = plain(it.getOrNull(0)) },
            { settled = true; rejected = (it[0] as ReadableMap).toHashMap() })
    }

    protected fun answer(call: (Promise) -> Unit): Answer = Answer().also { call(it.promise); idle() }

    protected fun eventsNamed(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

    companion object {
        fun plain(value: Any?): Any? = if (value is ReadableMap) value.toHashMap() else value
    }
}
