/*
 * Carries a single JsonConfig in a read-only property.
 */
package app.json

class JsonHolderRef(
        val jsonHolder: JsonConfig
)
