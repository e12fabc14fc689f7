/*
 * A store of one item that can be read now, observed as a flow and replaced.
 */
package app.store

import kotlinx.coroutines.flow.Flow

interface HeapItemStore<T> {
    fun getItemFlow(): Flow<T?>
    fun getItem(): T?
    suspend fun setItem(item: T)
}
