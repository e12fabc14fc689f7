/*
 * A closed set of repeat modes, built from loop strings by parse.
 */
package co.cyrelor.modules.player

sealed class RepeatMode {
    /**
     * No repeat mode.
     */
    object RepeatNone : RepeatMode()

    /**
     * Repeats current media item.
     */
    object RepeatOne : RepeatMode()

    /**
     * Repeats entire playing list.
     */
    object RepeatAll : RepeatMode()

    companion object {
        /**
         * Matching is exact and case-sensitive. Any other value throws IllegalStateException
         * instead of falling back to a default mode.
         */
        fun parse(loop: String): RepeatMode {
            return when (loop) {
                "IMODULE_LOOP_NONE" -> RepeatNone
                "IMODULE_LOOP_ONE" -> RepeatOne
                "IMODULE_LOOP_ALL" -> RepeatAll
                else -> throw IllegalStateException("Invalid loop value")
            }
        }
    }
}
