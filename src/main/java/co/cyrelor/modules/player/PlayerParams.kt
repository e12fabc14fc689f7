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
     * "loop", and those two are stored as objects, not strings.
     */
    fun toMap() = mapOf(
        "status" to status,
        "mode" to backgroundMode,
        "loop" to repeatMode,
        "maxVolume" to maxVolume,
        "sleepTimer" to sleepTimer,
    )
}
