/*
 * Builds a WorkManager Configuration whose workers are created through the given delegating worker
 * factory.
 */
package app.work

import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory

class WorkConfiguration(private val delegatingWorkerFactory: DelegatingWorkerFactory) {

    fun buildConfiguration(): Configuration = Configuration.Builder()
        .setWorkerFactory(delegatingWorkerFactory)
        .build()
}
