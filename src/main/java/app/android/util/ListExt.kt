/*
 * Builds a new list with only the item at index replaced, so [a,b,c].replaceAt(1, x) gives [a,x,c]
 * and an out-of-range index changes nothing.
 */
package app.android.util

fun <E> Iterable<E>.replaceAt(index: Int, element: E) = mapIndexed { i, item ->
    if (i == index) element else item
}
