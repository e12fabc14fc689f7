/*
 * Creates the one billing client, with the purchases observer as its listener, and keeps it
 * connected: connectionAsFlow ends on a disconnect or a failed setup, so it is started again after
 * a pause, for as long as the scope lives.
 */
package billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class BillingClientOwner(
    context: Context,
    purchasesUpdatedObserver: PurchasesUpdatedObserver,
    scope: CoroutineScope
) {
    val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedObserver)
        .enablePendingPurchases()
        .build()

    init {
        scope.launch {
            while (true) {
                runCatching { billingClient.connectionAsFlow().collect() }
                ensureActive()
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    operator fun invoke(): BillingClient = billingClient

    private companion object {
        const val RECONNECT_DELAY_MS = 2_000L
    }
}
