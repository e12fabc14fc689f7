/*
 * Applies WorkScheduler's expedited and backoff options to a one-time work request builder.
 */
package workrequest

import androidx.work.OneTimeWorkRequest
import app.work.WorkScheduler

fun OneTimeWorkRequest.Builder.applyExpedited(expedited: WorkScheduler.Expedited): OneTimeWorkRequest.Builder =
    setExpedited(expedited.policy)

fun OneTimeWorkRequest.Builder.applyBackoff(backoff: WorkScheduler.Backoff): OneTimeWorkRequest.Builder =
    setBackoffCriteria(backoff.backoffPolicy, backoff.backoffDelay, backoff.timeUnit)
