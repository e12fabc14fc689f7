/*
 * Millisecond timing array shared by the alarm channel and the alarm notification.
 */
package app.alarm

object VibrationPatterns {
    
    val vibrationPattern = longArrayOf(
        100,
        200,
        300,
        400,
        500,
        400,
        300,
        200,
        400
    )
    
}
