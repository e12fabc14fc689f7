/*
 * Turns a billing result into an AlarmSoundResult: success for a zero response code, else a
 * BillingCommonException with the code and debug message.
 */
package billing.result

import app.result.AlarmSoundResult
import billing.isConnected
import co.cyrelor.modules.store.BillingCommonException
import com.android.billingclient.api.BillingResult

fun billingResultAsResult(billingResult: BillingResult): AlarmSoundResult<Unit> =
    if (billingResult.isConnected) {
        AlarmSoundResult.Success(Unit)
    } else {
        AlarmSoundResult.Failure(BillingCommonException(billingResult.responseCode, billingResult.debugMessage))
    }
