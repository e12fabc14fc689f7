/*
 * Each call returns a new MemberCache.Entry bound to the held cache.
 */
package app.reflect

internal class CacheEntryFactory(private val cache: MemberCache<Any, Any, Any>) : () -> MemberCache.Entry<Any, Any, Any> {

  override fun invoke(): MemberCache.Entry<Any, Any, Any> {
    return MemberCache.Entry(cache)
  }
}
