/*
 * Enqueues OneTimeWork with WorkManager. WorkManager is looked up on each call, so it starts with
 * the application's configuration on first use.
 */
package app.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager

class WorkManagerScheduler(private val context: Context) : WorkScheduler {

    override fun <T : ListenableWorker> enqueue(request: OneTimeWork<T>) {
        WorkManager.getInstance(context).enqueue(request.buildRequest())
    }
}
