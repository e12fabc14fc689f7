/*
 * Turns the billing client's callback-based connection into coroutine flows. connectionAsFlow
 * emits the setup response code and ends the flow on a disconnect or a failed setup.
 * waitUntilReady polls isReady with retries and delays, then wraps the outcome in an
 * AlarmSoundResult instead of throwing.
 */
package billing

import app.result.AlarmSoundResult
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retry

fun BillingClient.connectionAsFlow(): Flow<Int> = callbackFlow {
    val listener = object : BillingClientStateListener {

        override fun onBillingServiceDisconnected() {
            // Cancelling the producer scope ends the flow, so collectors stop instead of waiting
            // for another emission.
            cancel(CancellationException("onBillingServiceDisconnected"))
        }

        override fun onBillingSetupFinished(result: BillingResult) {
            val responseCode = result.responseCode
            if (result.isConnected) {
                // Only a zero response code gets here, because isConnected requires zero.
                trySend(responseCode)
            } else {
                cancel(CancellationException("onBillingSetupFinished failed with responseCode=$responseCode"))
            }
        }
    }

    startConnection(listener)

    // Keeps the flow open until it is cancelled; the empty block leaves the connection untouched
    // on close.
    awaitClose {  }
}

suspend fun BillingClient.waitUntilReady(timeout: Long): AlarmSoundResult<BillingClient> =
    flow<AlarmSoundResult<BillingClient>> {
        if (!isReady) {
            throw RuntimeException("Not ready")
        }
        emit(AlarmSoundResult.Success(this@waitUntilReady))
    }.retry(10) { throwable ->
        // Waits [timeout] after each failed attempt before deciding on a retry
        (throwable is RuntimeException).also {
            // retry stops checking this predicate once ten retries are used up, so eleven failed
            // attempts give at most ten delays, and the last failure goes to catch as a Failure.
            delay(timeout)
        }
    }.catch { throwable ->
        emit(AlarmSoundResult.Failure(throwable))
    }.first()
