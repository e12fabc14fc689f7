/*
 * Launches collection in the scope purely for side effects; cancelling the returned Job stops it.
 */
package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

fun <T> Flow<T>.collectWith(scope: CoroutineScope): Job = scope.launch { collect() }
