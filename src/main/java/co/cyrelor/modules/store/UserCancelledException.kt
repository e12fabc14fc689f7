/*
 * Marks a purchase the user cancelled, and carries the code StoreModule passes as the rejection
 * code.
 */
package co.cyrelor.modules.store

class UserCancelledException(val code: Int = -877) : Exception("Purchase has been cancelled")
