/*
 * Fetches and verifies store purchases through UserService, turning every outcome into an
 * AlarmSoundResult. getPurchases converts both purchase kinds with the two mappers into one
 * PurchaseRecord list and fetches again while that list is empty. verifyInAppNonConsumablePurchase
 * sends one purchase with an auth token and returns the purchase the server stored. Both catch any
 * throwable as a Failure except cancellation, which is rethrown.
 */
package server

import app.auth.AuthTokenProvider
import app.billing.NonConsumablePurchaseMapper
import app.billing.SubscriptionPurchaseMapper
import app.result.mapResult
import app.result.toResult
import billing.PurchaseRecord
import app.result.AlarmSoundResult
import app.result.normalized
import app.result.success
import kotlinx.coroutines.delay
import store.model.RemoteInAppNonConsumablePurchase
import store.model.RemoteSubscriptionPurchase
import user.UserService
import java.util.concurrent.CancellationException

/**
 * 購入結果管理を担当するリポジトリクラス。
 *
 * サブスクリプション購入と非消耗品購入をサーバーから取得・検証する。
 */
class StoreRepository(
    private val userService: UserService,
    private val authTokenProvider: AuthTokenProvider,
    private val inAppNonConsumablePurchaseMapper: NonConsumablePurchaseMapper,
    private val subscriptionPurchaseMapper: SubscriptionPurchaseMapper
) {
    /**
     * サーバー上のサブスクリプションの購入と購入アイテム情報を取得する。
     * 結果が空でリトライ回数が残っている場合は、2000ミリ秒待ってから再取得する。
     */
    internal suspend fun getPurchases(purchaseItems: List<String>, delay: Long, retries: Int): AlarmSoundResult<List<PurchaseRecord>> {
        // A zero or negative delay skips waiting, while every retry arrives with 2000.
        if (delay > 0) {
            delay(delay)
        }
        // userServiceから購入情報を取得し、それぞれのマッパーで変換する
        val subscriptionResult = try {
            val res = userService.getPurchases(purchaseItems)
            AlarmSoundResult.Success(
                res.mapResult { response ->
                    val subPurchases = response.subscriptionPurchases ?: emptyList<RemoteSubscriptionPurchase>()
                    val subItems = subPurchases.map { subscriptionPurchaseMapper.toSubscription(it) }

                    val inAppNonConsumablePurchases = response.inAppNonConsumablePurchases ?: emptyList<RemoteInAppNonConsumablePurchase>()
                    val inAppNonConsmablePurchaseItems = inAppNonConsumablePurchases.map { inAppNonConsumablePurchaseMapper.toDataModel(it) }

                    // Subscriptions come first in the merged list, then non-consumables.
                    return@mapResult AlarmSoundResult.Success(
                        value = (subItems + inAppNonConsmablePurchaseItems)
                    )
                }
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // Failure.
            throw e
        } catch (throwable: Throwable) {
            AlarmSoundResult.Failure(throwable = throwable)
        }

        when (val result = subscriptionResult.normalized()) {
            is AlarmSoundResult.Success -> {
                // Only an empty success is retried, and failures return at once. For example,
                // retries = 2 with a server that stays empty gives three fetches with two 2000 ms
                // waits, then returns the empty list.
                if (retries > 0 && result.value.isEmpty()) {
                    // リトライ
                    return getPurchases(
                        purchaseItems = purchaseItems,
                        delay = 2000,
                        retries = retries - 1
                    )
                } else {
                    return result
                }
            }

            else -> {
                return result
            }
        }
    }

    /**
     * サーバーに検証するためにRemoteInAppNonConsumablePurchaseをリクエストとして送信する。
     * また、サーバーに保存されたRemoteInAppNonConsumablePurchaseをレスポンスとして受け取る。
     * さらに、受け取ったレスポンスから購入情報を取り出して返す。
     */
    internal suspend fun verifyInAppNonConsumablePurchase(
        purchase: RemoteInAppNonConsumablePurchase
    ): AlarmSoundResult<RemoteInAppNonConsumablePurchase> {
        val result = try {
            // The token is fetched inside the try, so a token error becomes a Failure rather than
            // escaping.
            val authToken = authTokenProvider.getAuthToken()
            val res = userService.verifyPurchase(
                purchase = purchase,
                authToken = authToken
            )
            AlarmSoundResult.Success(res.toResult())
        } catch (e: CancellationException) {
            // As in getPurchases, cancellation must escape the catch-all below.
            throw e
        } catch (throwable: Throwable) {
            AlarmSoundResult.Failure(throwable = throwable)
        }

        // A Success is unwrapped to the stored purchase from the response, and a Failure passes
        // through unchanged.
        return when (val normalized = result.normalized()) {
            is AlarmSoundResult.Success -> success(
                value = normalized.value.inAppNonConsumablePurchase
            )
            is AlarmSoundResult.Failure -> normalized
        }
    }
}
