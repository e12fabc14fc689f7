/*
 * Returns a MutableFlow whose collectors wait for the first setValue.
 */
package app.flow

fun <T : Any> createMutableFlow(): MutableFlow<T> = MutableFlowImpl()
