/*
 * Holds the player settings, defaulting to UI mode, no loop, full volume and a 2700-second sleep
 * timer, and flattens them into a map for events.
 */
package co.cyrelor.modules.ivan

data class PlayerParams(
        val status: String = "",
        val backgroundMode: Mode = Mode.UiMode,
        val repeatMode: LoopMode = LoopMode.None,
        val dim: Boolean = false,
        val maxVolume: Float = 1.0f,
        val sleepTimer: Int = 45 * 60) {

    /**
     * Some keys differ from the field names: backgroundMode becomes "mode" and repeatMode becomes
     * "loop".
     */
    fun toMap(): Map<String, Any> =
            mapOf(Pair("status", status),
                    Pair("mode", backgroundMode),
                    Pair("loop", repeatMode),
                    Pair("dim", dim),
                    Pair("maxVolume", maxVolume),
                    Pair("sleepTimer", sleepTimer))
}
