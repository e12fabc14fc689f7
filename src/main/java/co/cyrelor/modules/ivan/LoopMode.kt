/*
 * Maps the bridge's loop strings to one of three singleton modes. Any other string, matched
 * case-sensitively, throws IllegalStateException.
 */
package co.cyrelor.modules.ivan

sealed class LoopMode {
    object None : LoopMode()
    object One : LoopMode()
    object All : LoopMode()

    companion object {
        fun fromString(loop: String) = when (loop) {
            "IMODULE_LOOP_NONE" -> None
            "IMODULE_LOOP_ONE" -> One
            "IMODULE_LOOP_ALL" -> All
            else -> throw IllegalStateException("Invalid loop value")
        }
    }
}
