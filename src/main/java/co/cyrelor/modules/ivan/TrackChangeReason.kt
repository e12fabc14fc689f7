/*
 * Two singleton reasons, each carrying the string reported for a track change.
 */
package co.cyrelor.modules.ivan

sealed class TrackChangeReason(val reason: String) {
    object TrackEnd : TrackChangeReason("trackEnd")
    object ManualSwitch : TrackChangeReason("manualSwitch")
}
