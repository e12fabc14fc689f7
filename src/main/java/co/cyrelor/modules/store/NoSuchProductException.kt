/*
 * An exception whose message names the missing product id; its private code defaults to -400.
 */
package co.cyrelor.modules.store

class NoSuchProductException (private val code: Int = -400, private val productId: String): Exception("There's no product with sku $productId")
