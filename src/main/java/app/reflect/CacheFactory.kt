/*
 * Chooses the ClassCache implementation once: ClassValueCache when java.lang.ClassValue loads, and
 * WeakClassCache after any Throwable.
 */
package app.reflect

/**
 * Creates a [ClassCache] instance.
 *
 */
object CacheFactory {
  private val useClassValue =
    try {
      Class.forName("java.lang.ClassValue")
      true
    } catch (e: Throwable) {
      false
    }

  @JvmStatic
  fun <V : Any?> create(compute: (Class<*>) -> V): ClassCache<V> =
    when {
      useClassValue -> ClassValueCache(compute)
      else -> WeakClassCache(compute)
    }
}
