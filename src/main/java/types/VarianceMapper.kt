/*
 * Converts each typesystem Variance value to the matching TypeVariance constant.
 */
package types

import typesystem.Variance

fun Variance.toTypeVariance(): TypeVariance {
    return when (this) {
        Variance.INVARIANT -> TypeVariance.INV
        Variance.IN_VARIANCE -> TypeVariance.IN
        Variance.OUT_VARIANCE -> TypeVariance.OUT
    }
}
