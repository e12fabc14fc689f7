/*
 * Returns the id unchanged, so normalizing never alters a product id.
 */
package billing

fun normalize(id: String): String {
    return id
}
