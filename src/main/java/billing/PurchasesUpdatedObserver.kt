/*
 * Receives the purchase results of the billing client as its purchases listener and hands them on
 * as a flow. Only collectors present when a result arrives receive it, so a purchase flow is
 * launched first and its result awaited right after. handleWith turns a result into the handler's
 * answer for the purchases, a UserCancelledException for a cancel, or a BillingCommonException
 * with the response code and debug message for any other failure.
 */
package billing

import app.result.AlarmSoundResult
import co.cyrelor.modules.store.BillingCommonException
import co.cyrelor.modules.store.UserCancelledException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class PurchasesUpdatedObserver : PurchasesUpdatedListener {

    private val updates = MutableSharedFlow<Update>(extraBufferCapacity = 1)

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        updates.tryEmit(Update(billingResult, purchases.orEmpty()))
    }

    fun updates(): Flow<Update> = updates.asSharedFlow()

    class Update(val billingResult: BillingResult, val purchases: List<Purchase>) {

        suspend fun <T> handleWith(handler: suspend (List<Purchase>) -> AlarmSoundResult<T>): AlarmSoundResult<T> =
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> handler(purchases)
                BillingClient.BillingResponseCode.USER_CANCELED -> AlarmSoundResult.Failure(UserCancelledException())
                else -> AlarmSoundResult.Failure(
                    BillingCommonException(billingResult.responseCode, billingResult.debugMessage)
                )
            }
    }
}
