/*
 * The companion object is itself a JsonConfig, so JsonConfig.json works without a subclass.
 * configure runs only once, on the first read of json, so anything it relies on must be set by
 * then.
 */
package app.json

import co.a_2
import co.b
import co.d_2

/**
 * Holds a lazily built [a_2] instance; subclasses can adjust its builder in [configure].
 */
abstract class JsonConfig {

    companion object : JsonConfig()

    private val lazyJson = lazy {
        createJson()
    }

    private fun createJson() =
            b {
                d(true)
                configure(builder = this)
            }

    protected open fun configure(builder: d_2) {

    }

    val json: a_2
        get() {
            return lazyJson.value
        }

}
