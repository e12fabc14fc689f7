/*
 * CacheFactory.create builds instances of this class from a per-class compute function.
 */
package app.reflect

/**
 * Cache mapping from a Class to a cached value of type V.
 */
abstract class ClassCache<V> {

  abstract fun lookup(clazz: Class<*>): V
}
