/*
 * The one success-or-failure result that the app's layers hand to each other.
 */
package app.result

sealed class AlarmSoundResult<out T> {
    data class Success<out T>(val value: T) : AlarmSoundResult<T>()

    /**
     * error returns the same Throwable as throwable.
     */
    data class Failure(val throwable: Throwable) : AlarmSoundResult<Nothing>() {
        val error: Throwable get() = throwable
    }
}

/**
 * Gives null for every Failure, so a Success that holds null cannot be told apart from a Failure
 * here.
 */
fun <T> AlarmSoundResult<T>.getOrNull(): T? = (this as? AlarmSoundResult.Success)?.value

val <T> AlarmSoundResult<T>.valueOrNull: T? get() = getOrNull()

fun <T> T.toSuccess(): AlarmSoundResult<T> = AlarmSoundResult.Success(this)

fun <T> success(value: T): AlarmSoundResult<T> = AlarmSoundResult.Success(value)

/**
 * Flattens one level of nesting: Success(Failure(e)) becomes Failure(e), Success(Success(v))
 * becomes Success(v), and an outer Failure stays as it is.
 */
fun <T> AlarmSoundResult<AlarmSoundResult<T>>.normalized(): AlarmSoundResult<T> = when (this) {
    is AlarmSoundResult.Success -> value
    is AlarmSoundResult.Failure -> this
}
