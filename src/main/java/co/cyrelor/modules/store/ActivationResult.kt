package co.cyrelor.modules.store

/**
 * Activation outcomes; activate resolves with the label of Ok, which is "OK".
 */
sealed class ActivationResult(val label: String) {
    object Ok : ActivationResult("OK")
}
