/*
 * Holds the player settings as one immutable value and flattens them into a string-keyed map.
 */
package co.cyrelor.modules.player

data class PlayerParams(
    val status: String = "",
    val backgroundMode: PlayerMode = PlayerMode.UiMode,
    val repeatMode: RepeatMode = RepeatMode.RepeatNone,
    val maxVolume: Float = 1F,
    val sleepTimer: Int = 30 * 60 // seconds
) {
    /**
     * Map keys differ from property names: backgroundMode goes out as "mode" and repeatMode as
     * "loop", each as the IMODULE_* string JavaScript passes in.
     */
    fun toMap() = mapOf(
        "status" to status,
        "mode" to when (backgroundMode) {
            PlayerMode.SceneMode -> "IMODULE_MODE_SCENE"
            PlayerMode.TrackMode -> "IMODULE_MODE_TRACK"
            PlayerMode.AudioStoryMode -> "IMODULE_MODE_AUDIOSTORY"
            PlayerMode.UiMode -> "IMODULE_MODE_UI"
        },
        "loop" to when (repeatMode) {
            RepeatMode.RepeatNone -> "IMODULE_LOOP_NONE"
            RepeatMode.RepeatOne -> "IMODULE_LOOP_ONE"
            RepeatMode.RepeatAll -> "IMODULE_LOOP_ALL"
        },
        "maxVolume" to maxVolume.toDouble(),
        "sleepTimer" to sleepTimer,
    )
}
