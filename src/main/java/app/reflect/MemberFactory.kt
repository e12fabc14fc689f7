/*
 * A function object that returns the member from its owning MemberCache.
 */
package app.reflect

import java.lang.reflect.Member

internal class MemberFactory(private val owner: MemberCache<Any, Any, Any>) : () -> Member {

  override fun invoke(): Member {
    return owner.member()
  }
}
