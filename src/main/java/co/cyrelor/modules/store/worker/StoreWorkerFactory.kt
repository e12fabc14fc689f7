/*
 * Builds SyncInAppNonConsumablePurchaseWorker with its mapper and the store repository when
 * WorkManager asks for it by class name; any other name is left to the other factories.
 */
package co.cyrelor.modules.store.worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.billing.NonConsumablePurchaseMapper
import server.StoreRepository

class StoreWorkerFactory(
    private val purchaseMapper: NonConsumablePurchaseMapper,
    private val storeRepository: StoreRepository,
) : WorkerFactory() {

    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
        when (workerClassName) {
            SyncInAppNonConsumablePurchaseWorker::class.java.name -> SyncInAppNonConsumablePurchaseWorker(
                appContext,
                workerParameters,
                purchaseMapper,
                storeRepository
            )
            else -> null
        }
}
