/*
 * Closed set of player modes, each a singleton, so when expressions over them need no else branch.
 */
package co.cyrelor.modules.player

sealed class PlayerMode {
    object SceneMode: PlayerMode()
    object TrackMode: PlayerMode()
    object AudioStoryMode: PlayerMode()
    object UiMode: PlayerMode()

    companion object {
        /**
         * Matches only these exact strings. Any other value, including a different letter case,
         * throws IllegalStateException.
         */
        fun parse(mode: String): PlayerMode {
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
