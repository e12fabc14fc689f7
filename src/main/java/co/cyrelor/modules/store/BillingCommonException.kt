/*
 * An exception that carries a public integer code alongside its message.
 */
package co.cyrelor.modules.store

class BillingCommonException(val code: Int, override val message: String): Exception(message) {}
