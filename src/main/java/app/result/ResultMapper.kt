/*
 * Turns a wrapped API response into an AlarmSoundResult by passing present data through a
 * transform; toResult is the case where the data simply becomes Success.
 */
package app.result

import api.ApiResponse
import retrofit2.Response
import co.cyrelor.common.ReactException

fun <T> Response<ApiResponse<T>>.toResult(): AlarmSoundResult<T> = mapResult { it.toSuccess() }

fun <T, U> Response<ApiResponse<T>>.mapResult(transform: (T) -> AlarmSoundResult<U>): AlarmSoundResult<U> {
    val body = body()
    return when {
        // Missing data becomes a Failure built from the body's error, as a ReactException with its
        // code and a "type: message" text, or from a generic exception when there is no error.
        isSuccessful && body != null -> body.data?.let(transform) ?: AlarmSoundResult.Failure(
            body.error?.let {
                ReactException(
                    code = it.code,
                    message = it.type + ": " + it.message,
                )
            } ?: Exception("Unable to make request")
        )
        else -> AlarmSoundResult.Failure(ReactException(code(), message()))
    }
}
