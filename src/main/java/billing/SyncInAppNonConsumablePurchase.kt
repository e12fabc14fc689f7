/*
 * Hands a bought non-consumable purchase to WorkManager, which runs
 * SyncInAppNonConsumablePurchaseWorker to verify and store it with the server, and runs it again
 * later while that fails.
 */
package billing

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import co.cyrelor.modules.store.worker.SyncInAppNonConsumablePurchaseWorker

class SyncInAppNonConsumablePurchase(private val context: Context) {

    fun sync(json: String, signature: String) {
        val request = OneTimeWorkRequestBuilder<SyncInAppNonConsumablePurchaseWorker>()
            .setInputData(workDataOf("KEY_PURCHASE_JSON" to json, "KEY_PURCHASE_SIGNATURE" to signature))
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
