/*
 * Values kept by the heap item store; NONE doubles as the fallback when nothing is stored.
 */
package melribex

enum class ChangeKind {
    NONE,
    CHANGED,
}
