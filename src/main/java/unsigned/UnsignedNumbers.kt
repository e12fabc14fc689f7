/*
 * Checks whether a serialization descriptor belongs to one of Kotlin's four unsigned integer types
 * by looking it up in a fixed descriptor set.
 */
package unsigned

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor

private val unsignedTypes: Set<SerialDescriptor> = setOf(UInt.serializer().descriptor, ULong.serializer().descriptor, UByte.serializer().descriptor, UShort.serializer().descriptor)

/**
 * The isInline test comes first, so non-inline descriptors never reach the set lookup.
 */
val SerialDescriptor.isUnsignedNumber: Boolean
    get() = isInline && unsignedTypes.contains(this)
