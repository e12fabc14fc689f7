/*
 * A list of TypeElement values that can be passed wherever a TypeElementList is expected.
 */
package types

class TypeList(capacity: Int) : ArrayList<TypeElement>(capacity), TypeElementList
