/*
 * Provides a single equality check between two KotlinType values.
 */
package types

interface TypeEqualityChecker {
    fun areEqualTypes(first: KotlinType, second: KotlinType): Boolean
}
