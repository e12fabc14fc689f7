/*
 * Exposes a job as a ListenableFuture by delegation: callers must call complete before the job
 * finishes normally, and the completion handler copies cancellation or failure onto the future.
 */
package future

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

class JobFuture<R : Any?>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create<R>()
) : ListenableFuture<R> by underlying {

    init {
        // Mirror the job's outcome onto the future.
        job.invokeOnCompletion { e ->
            if (e == null) {
                // A normal finish without an earlier complete call fails this check inside the
                // handler.
                require(underlying.isDone)
            } else if (e is CancellationException) {
                underlying.cancel(true)
            } else {
                // Stores the inner cause when present, otherwise the exception itself.
                underlying.setException(e.cause ?: e)
            }
        }
    }

    fun complete(result: R) {
        underlying.set(result)
    }
}
