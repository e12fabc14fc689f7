/*
 * Pairs the single product brand with its lowercase string value.
 */
package billing

enum class ProductBrand(val value: String) {
    SLEEPSCAPE("sleepscape"),
}
