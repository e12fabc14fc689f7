/*
 * The companion object is itself a JsonConfig, so JsonConfig.json works without a subclass.
 * configure runs only once, on the first read of json, so anything it relies on must be set by
 * then.
 */
package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Holds a lazily built [Json] instance; subclasses can adjust its builder in [configure].
 */
abstract class JsonConfig {

    companion object : JsonConfig()

    private val lazyJson = lazy {
        createJson()
    }

    private fun createJson() =
            Json {
                ignoreUnknownKeys = true
                configure(builder = this)
            }

    protected open fun configure(builder: JsonBuilder) {

    }

    val json: Json
        get() {
            return lazyJson.value
        }

}
