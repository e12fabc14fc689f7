/*
 * Keeps one item in memory. Observers get the latest item and every later one; until the first
 * setItem there is nothing to observe and getItem gives null.
 */
package app.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class MelriBex<T> : HeapItemStore<T> {
    private val items = MutableSharedFlow<T?>(replay = 1)

    override fun getItemFlow(): Flow<T?> = items

    override fun getItem(): T? = items.replayCache.firstOrNull()

    override suspend fun setItem(item: T) {
        items.emit(item)
    }
}
