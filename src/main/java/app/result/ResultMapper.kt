/*
 * Turns a wrapped API response into an AlarmSoundResult by passing present data through a
 * transform; toResult is the case where the data simply becomes Success.
 */
package app.result

import api.ApiResponse
import app.alarm.sound.AlarmSoundResult
import app.alarm.sound.toSuccess
import bp.s_2
import co.cyrelor.common.ReactException

fun <T> s_2<ApiResponse<T>>.toResult(): AlarmSoundResult<T> = mapResult { it.toSuccess() }

fun <T, U> s_2<ApiResponse<T>>.mapResult(transform: (T) -> AlarmSoundResult<U>): AlarmSoundResult<U> {
    val body = a()
    return when {
        // Missing data becomes a Failure built from the body's error, as a ReactException with its
        // code and a "type: message" text, or from a generic exception when there is no error.
        d() && body != null -> body.data?.let(transform) ?: AlarmSoundResult.Failure(
            body.error?.let {
                ReactException(
                    status = it.code,
                    message = it.type + ": " + it.message,
                )
            } ?: Exception("Unable to make request")
        )
        else -> AlarmSoundResult.Failure(ReactException(b(), e()))
    }
}
