/*
 * Exposes coroutine dispatchers behind an interface so callers can swap them; the default reads
 * the kotlinx Main, Main.immediate and IO dispatchers.
 */
package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface DispatcherProvider {
  val mainImmediate: CoroutineDispatcher
  val main: CoroutineDispatcher
  val io: CoroutineDispatcher

  class DefaultDispatcherProvider : DispatcherProvider {
    /**
     * Main.immediate runs work at once, without redispatch, when already on the main thread.
     */
    override val mainImmediate: CoroutineDispatcher
      get() = Dispatchers.Main.immediate

    override val main: CoroutineDispatcher
      get() = Dispatchers.Main

    override val io: CoroutineDispatcher
      get() = Dispatchers.IO
  }
}
