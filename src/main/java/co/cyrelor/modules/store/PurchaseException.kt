/*
 * Defines a closed failure type whose only case is a shared singleton for an unverified purchase.
 */
package co.cyrelor.modules.store

abstract class PurchaseException private constructor() : Exception() {
    class NotVerifiedException private constructor() : PurchaseException() {
        companion object {
            val instance = NotVerifiedException()
        }
    }
}
