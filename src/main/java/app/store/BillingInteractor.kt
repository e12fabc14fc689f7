/*
 * Coordinates purchases between the billing client wrapper and a store server, turning raw
 * Purchase objects into PurchaseRecord results. buyProduct starts a purchase and handles the first
 * purchase update, while getPurchases reads existing purchases; both can end in verifyPurchases.
 * verifyPurchases first looks up every purchase token on the server and acknowledges purchases
 * that the server's answers mark as pending. It then consumes or acknowledges, on the device, the
 * purchases the server returned no record for. In verifyPurchases, a server Failure is returned
 * before anything is consumed or acknowledged.
 */
package app.store

import app.billing.ConsumablePurchaseMapper
import app.billing.NonConsumablePurchaseMapper
import app.result.AlarmSoundResult
import app.result.AlarmSoundResult.Failure
import app.result.AlarmSoundResult.Success
import app.result.getOrNull
import billing.BillingRepository
import billing.PurchasesUpdatedObserver
import billing.SyncInAppNonConsumablePurchase
import billing.util.PurchaseChecks
import billing.ProductBrand
import billing.ProductCategory
import billing.PurchaseRecord
import billing.isInAppConsumable
import billing.isInAppNonConsumable
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import server.StoreRepository

/**
 * Holds no state beyond its injected collaborators, so separate calls share no results.
 */
class BillingInteractor(
    private val billingRepository: BillingRepository,
    private val storeRepository: StoreRepository,
    private val purchasesUpdatedObserver: PurchasesUpdatedObserver,
    private val syncInAppNonConsumablePurchase: SyncInAppNonConsumablePurchase,
    private val inAppConsumablePurchaseMapper: ConsumablePurchaseMapper,
    private val inAppNonConsumablePurchaseMapper: NonConsumablePurchaseMapper
) {
    /**
     * Keeps only the consumable purchases the server returned no record for, so only those are
     * consumed; with an empty record list, every consumable purchase passes.
     */
    private fun filterConsumablePurchases(
        purchases: List<Purchase>,
        purchaseRecords: List<PurchaseRecord>
    ): List<Purchase> {
        return purchases.filter { purchase: Purchase ->
            PurchaseChecks.isConsumable(purchase) && matchesProduct(
                purchaseRecords,
                purchase
            )
        }
    }

    /**
     * Uses the same selection as the consumable filter, but for non-consumable purchases, which
     * are later acknowledged and synced instead of consumed.
     */
    private fun filterNonConsumablePurchases(
        purchases: List<Purchase>,
        purchaseRecords: List<PurchaseRecord>
    ): List<Purchase> {
        return purchases.filter { purchase: Purchase ->
            PurchaseChecks.isNonConsumable(purchase)
                    && matchesProduct(purchaseRecords, purchase)
        }
    }

    /**
     * Each pair in data is a purchase token and the active flag from a server record. A purchase
     * is acknowledged only if the client reports it as unacknowledged and
     * PurchaseChecks.isPendingAcknowledgement accepts it against those pairs, so already
     * acknowledged purchases are skipped.
     */
    private suspend fun handleAcknowledgement(
        purchases: List<Purchase>,
        data: List<Pair<String, Boolean>>
    ) {
        purchases
                .filter { purchase: Purchase ->
                    !purchase.isAcknowledged
                            && PurchaseChecks.isPendingAcknowledgement(purchase, data)
                }
                .forEach { purchase: Purchase -> billingRepository.acknowledge(purchase) }
    }

    // True when none of the records carries the purchase's token.
    private fun matchesProduct(
        purchaseRecords: List<PurchaseRecord>,
        purchase: Purchase
    ): Boolean = purchaseRecords.none { purchaseRecord: PurchaseRecord ->
        purchaseRecord.purchaseToken == purchase.purchaseToken
    }

    private suspend fun verifyAllPurchases(
        purchases: List<Purchase>,
        includeExpired: Boolean
    ): AlarmSoundResult<List<PurchaseRecord>> {
        // An empty list returns an empty Success without calling the server or acknowledging
        // anything.
        if (purchases.isEmpty()) {
            return Success(emptyList())
        }

        // The list holds purchase tokens, not product ids, and the server is queried with these.
        val productIds: List<String> = purchases.map { purchase: Purchase -> purchase.purchaseToken }
        // includeExpired true gives retries 3 and false gives 0, both with delay 2_000.
        // getPurchases passes false, while buyProduct's fallback uses the default true.
        val states = if (includeExpired) 3 else 0

        val result = storeRepository.getPurchases(productIds, delay = 2_000L, retries = states)
        // Acknowledgement runs only after a successful lookup, and the server result is returned
        // unchanged either way.
        if (result is Success) {
            handleAcknowledgement(purchases, result.value.map { purchase: PurchaseRecord ->
                purchase.purchaseToken to purchase.isActive
            })
        }
        return result
    }

    private suspend fun verifyInAppConsumablePurchases(
        purchases: List<Purchase>
    ): AlarmSoundResult<List<PurchaseRecord>> {
        // Each purchase is consumed before it is mapped, in list order, and every record is tagged
        // DREAM_CREDITS. The result is always Success.
        return Success(purchases.map { purchase: Purchase ->
            billingRepository.consume(purchase)

            inAppConsumablePurchaseMapper.toConsumablePurchase(
                    purchase,
                    ProductCategory.DREAM_CREDITS
            )
        })
    }

    private suspend fun verifyInAppNonConsumablePurchases(
        purchases: List<Purchase>
    ): AlarmSoundResult<List<PurchaseRecord>> {
        // Each purchase is acknowledged, then synced with its original JSON and signature, then
        // mapped to a SLEEPSCAPE record. The result is always Success.
        return Success(purchases.map { purchase: Purchase ->
            billingRepository.acknowledge(purchase)
            syncInAppNonConsumablePurchase.sync(purchase.originalJson, purchase.signature)

            inAppNonConsumablePurchaseMapper.toNonConsumablePurchase(
                    purchase,
                    ProductBrand.SLEEPSCAPE
            )
        })
    }

    private suspend fun verifyPurchases(
        purchases: List<Purchase>,
        includeExpired: Boolean = true
    ): AlarmSoundResult<List<PurchaseRecord>> =
        when (val verifyAllPurchases: AlarmSoundResult<List<PurchaseRecord>> = verifyAllPurchases(purchases, includeExpired)) {
            is Failure -> verifyAllPurchases
            is Success<List<PurchaseRecord>> -> {
                // For example, if purchases have tokens A, B and C and the server returns a record
                // only for A, then B and C go to the consumable or non-consumable filter by type,
                // and A is covered only by its server record.
                val inAppConsumablePurchases: AlarmSoundResult<List<PurchaseRecord>> =
                        verifyInAppConsumablePurchases(
                                filterConsumablePurchases(
                                        purchases,
                                        verifyAllPurchases.value
                                )
                        )

                val inAPpNonConsumableRegisteredPurchases: AlarmSoundResult<List<PurchaseRecord>> =
                        verifyInAppNonConsumablePurchases(
                                filterNonConsumablePurchases(
                                        purchases,
                                        verifyAllPurchases.value
                                )
                        )

                // The combined list is ordered as consumed records, then acknowledged records,
                // then all server records. A null from getOrNull falls back to an empty list.
                Success<List<PurchaseRecord>>(
                        value = (inAppConsumablePurchases.getOrNull() ?: emptyList()) +
                                (inAPpNonConsumableRegisteredPurchases.getOrNull() ?: emptyList()) +
                                verifyAllPurchases.value
                )
            }
        }

    suspend fun buyProduct(productId: String): AlarmSoundResult<List<PurchaseRecord>> {
        // The handler is chosen from the product id before the purchase starts. Consumable and
        // non-consumable ids skip the server lookup, and any other id goes through verifyPurchases
        // with includeExpired true.
        val onPurchasesUpdated: suspend (List<Purchase>) -> AlarmSoundResult<List<PurchaseRecord>> =
                when {
                    productId.isInAppConsumable() -> { purchases: List<Purchase> ->
                        verifyInAppConsumablePurchases(purchases)
                    }
                    productId.isInAppNonConsumable() -> { purchases: List<Purchase> ->
                        verifyInAppNonConsumablePurchases(purchases)
                    }
                    else -> { purchases: List<Purchase> -> verifyPurchases(purchases) }
                }

        // A failed launch is returned directly. On success, only the first update emitted by the
        // observer is handled, and its result is returned.
        return when (val response = billingRepository.buyProduct(productId)) {
            is Failure -> response
            is Success<Unit> -> purchasesUpdatedObserver.updates()
                    .map { update -> update.handleWith(onPurchasesUpdated) }
                    .first()
        }
    }

    /**
     * Passes straight through to the repository, with no server verification.
     */
    suspend fun querySkuDetails(
        subscriptionIds: List<String>,
        inAppIds: List<String>
    ): AlarmSoundResult<List<SkuDetails>> = billingRepository.getProducts(subscriptionIds, inAppIds)

    /**
     * Existing purchases are verified with includeExpired false, so the server lookup gets 0
     * retries.
     */
    suspend fun getPurchases(): AlarmSoundResult<List<PurchaseRecord>> =
        when (val response = billingRepository.getPurchases()) {
            is Failure -> response
            is Success<List<Purchase>> -> verifyPurchases(response.value, includeExpired = false)
        }
}
