/*
 * Parses a mode string into one of four singleton Mode objects, so callers can match them
 * exhaustively with when.
 */
package co.cyrelor.modules.ivan

sealed class Mode {
    object SceneMode : Mode()
    object TrackMode : Mode()
    object AudioStoryMode : Mode()
    object UiMode : Mode()

    companion object {
        /**
         * Matching is exact and case-sensitive; any other string throws IllegalStateException.
         */
        fun forMode(mode: String): Mode {
            return when (mode) {
                "IMODULE_MODE_SCENE" -> SceneMode
                "IMODULE_MODE_TRACK" -> TrackMode
                "IMODULE_MODE_AUDIOSTORY" -> AudioStoryMode
                "IMODULE_MODE_UI" -> UiMode
                else -> throw IllegalStateException("Invalid mode value")
            }
        }
    }
}
