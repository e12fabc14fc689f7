/*
 * Exception carrying a private integer code alongside a required message.
 */
package co.cyrelor.common

data class ReactException(private val code: Int, override val message: String) : Exception()
