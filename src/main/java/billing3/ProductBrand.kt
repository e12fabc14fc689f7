/*
 * Pairs the single product brand with its lowercase string value.
 */
package billing3

enum class ProductBrand(val value: String) {
    SLEEPSCAPE("sleepscape"),
}
