/*
 * An exception with a fixed message and a private code defaulting to -300.
 */
package co.cyrelor.modules.store

class PurchasesEmptyException(private val code: Int = -300) : Exception("Purchases are empty")
