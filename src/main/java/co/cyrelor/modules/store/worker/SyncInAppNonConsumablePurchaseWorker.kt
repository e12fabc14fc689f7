/*
 * Background job that rebuilds a billing-library Purchase from the JSON and signature in its input
 * data. It maps the purchase to a SLEEPSCAPE-branded non-consumable model and asks the store
 * repository to verify it. Missing input fails the job for good, while a failed verification makes
 * WorkManager run the job again later.
 */
package co.cyrelor.modules.store.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.result.AlarmSoundResult
import com.android.billingclient.api.Purchase
import billing.ProductBrand
import app.billing.NonConsumablePurchaseMapper
import server.StoreRepository

class SyncInAppNonConsumablePurchaseWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    private val purchaseMapper: NonConsumablePurchaseMapper,
    private val storeRepository: StoreRepository,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val purchaseJson = inputData.getString("KEY_PURCHASE_JSON")
        val purchaseSignature = inputData.getString("KEY_PURCHASE_SIGNATURE")

        // Both strings are needed to build the Purchase, and retrying with the same input could
        // never supply them, so this returns failure rather than retry.
        if (purchaseJson == null || purchaseSignature == null) {
            return Result.failure()
        }

        val purchase = Purchase(purchaseJson, purchaseSignature)
        val inAppPurchase = purchaseMapper.toNonConsumablePurchase(purchase, ProductBrand.SLEEPSCAPE)
        val purchaseModel = purchaseMapper.toPurchaseModel(inAppPurchase)
        // The when covers exactly the two result types, so any outcome maps to success or retry.
        return when (storeRepository.verifyInAppNonConsumablePurchase(purchaseModel)) {
            is AlarmSoundResult.Success -> Result.success()
            is AlarmSoundResult.Failure -> Result.retry()
        }
    }
}
