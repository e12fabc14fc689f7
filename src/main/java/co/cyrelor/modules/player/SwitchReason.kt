/*
 * Two fixed reasons for switching tracks, each carrying its own string name.
 */
package co.cyrelor.modules.player

sealed class SwitchReason(val name: String) {
    object TrackEnd: SwitchReason("trackEnd")
    object ManualSwitch: SwitchReason("manualSwitch")
}
