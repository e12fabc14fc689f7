/*
 * Turns an asynchronous OkHttp call into a suspending function that returns the response or throws
 * the failure.
 */
package co.cyrelor.billing

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// This extension function adds the ability for us to use "await()" in coroutines.

suspend fun Call.await(): Response {
  return suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
      cancel()
    }

    enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        // Cancelling the call makes it report a failure, which is dropped because the continuation
        // is already cancelled.
        if (continuation.isCancelled) return

        continuation.resumeWithException(e)
      }

      override fun onResponse(call: Call, response: Response) {
        // Resumes for any HTTP status, not just success.
        continuation.resume(response)
      }
    })
  }
}
