/*
 * Sealed base so every purchase record exposes a purchase token and active flag.
 */
package billing

sealed class PurchaseRecord {
    abstract val purchaseToken: String
    abstract val isActive: Boolean
}
