/*
 * A flow whose current value callers replace through setValue.
 */
package app.flow

import kotlinx.coroutines.flow.Flow

interface MutableFlow<T : Any> : Flow<T> {
    fun setValue(value: T)
}
