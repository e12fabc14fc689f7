/*
 * Pairs each product category with its string value; only one category exists.
 */
package billing

enum class ProductCategory(val value: String) {
    DREAM_CREDITS("dreamCredits"),
}
