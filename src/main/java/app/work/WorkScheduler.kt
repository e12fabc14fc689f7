/*
 * Declares how OneTimeWork jobs are enqueued, plus the option types OneTimeWork carries: an
 * out-of-quota policy for expedited work, and a backoff policy with its delay and unit.
 */
package app.work

import androidx.work.BackoffPolicy
import androidx.work.ListenableWorker
import androidx.work.OutOfQuotaPolicy
import java.util.concurrent.TimeUnit

interface WorkScheduler {
    fun <T : ListenableWorker> enqueue(
        request: OneTimeWork<T>,
    )

    data class Expedited(
        val policy: OutOfQuotaPolicy
    )

    data class Backoff(
        val backoffPolicy: BackoffPolicy,
        val backoffDelay: Long,
        val timeUnit: TimeUnit
    )

    class EmptyOptions
}
