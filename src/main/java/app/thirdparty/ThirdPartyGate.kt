/*
 * Holds a startup hook that callers register with setInitThirdPartyBlock and then trigger through
 * initThirdParty, which throws IllegalArgumentException if no hook is set.
 */
package app.thirdparty

object ThirdPartyGate {

    private var initialized: Boolean = false
    var launchShortcutAction: String = ""

    private var initThirdPartyBlock: (() -> Unit)? = null

    fun setInitThirdPartyBlock(block: () -> Unit) {
        this.initThirdPartyBlock = block
    }

    // Runs the registered block only once; later calls just report the state
    fun initThirdParty(): Boolean {
        if (initThirdPartyBlock == null) throw IllegalArgumentException("You must set initThirdPartyBlock before calling initThirdParty()!")
        if (!initialized) {
            initThirdPartyBlock?.invoke()
            // This flag is set only after the block returns, so a block that throws leaves it
            // false and the next call tries again.
            initialized = true
        }
        return initialized
    }

}
