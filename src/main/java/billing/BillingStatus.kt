/*
 * Reads billing results: a zero response code counts as connected, and any failed client result is
 * turned into a disconnection failure.
 */
package billing

import app.result.AlarmSoundResult
import co.cyrelor.modules.store.billing.ServiceDisconnectedException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

val BillingResult.isConnected: Boolean
    get() = responseCode == 0

fun AlarmSoundResult<BillingClient>.asResult(): AlarmSoundResult<BillingClient> {
    return when (this) {
        is AlarmSoundResult.Failure -> AlarmSoundResult.Failure(ServiceDisconnectedException())
        is AlarmSoundResult.Success -> this
    }
}
