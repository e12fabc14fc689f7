/*
 * Links a WorkerFactory into a DelegatingWorkerFactory, the same type WorkConfiguration hands to
 * WorkManager, so the added factory can take part in creating workers.
 */
package app.work

import androidx.work.DelegatingWorkerFactory
import androidx.work.WorkerFactory

class WorkerFactoryInstaller(
    private val delegatingWorkerFactory: DelegatingWorkerFactory,
    private val workerFactory: WorkerFactory
) {

    /**
     * Add a [workerFactory] to the [delegatingWorkerFactory] so that we use custom worker factory
     */
    fun install() {
        delegatingWorkerFactory.addFactory(workerFactory)
    }
}
