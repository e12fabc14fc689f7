/*
 * Holds the settings for one WorkManager job and turns them into a OneTimeWorkRequest. The worker
 * class, input data and constraints always apply, while expedited and backoff settings apply only
 * when they are non-null.
 */
package app.work

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import workrequest.applyBackoff
import workrequest.applyExpedited

data class OneTimeWork<T : ListenableWorker>(
    private val workClass: Class<T>,
    private val data: Data,
    private val constraints: Constraints,
    private val expedited: WorkScheduler.Expedited?,
    private val backoff: WorkScheduler.Backoff?,
    private val initialDelay: WorkScheduler.EmptyOptions? = null,
) {
    fun buildRequest(): OneTimeWorkRequest =
        OneTimeWorkRequest.Builder(workClass)
            .setInputData(data)
            .apply {
                // Each optional setting goes to its helper only if present, so a null leaves that
                // part of the builder untouched.
                expedited?.let {
                    applyExpedited(it)
                }
                backoff?.let {
                    applyBackoff(it)
                }
            }
            .setConstraints(constraints)
            .build()
}
