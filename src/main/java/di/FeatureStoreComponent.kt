/*
 * Builds the store's graph once: one billing client kept connected, the billing and server
 * repositories, the interactor that StoreModule calls, the purchase serializer, and the worker
 * factory that WorkManager uses for the purchase sync worker. The server's base URL is
 * https://admin.example/ unless the cyrelor.api.url system property names another.
 */
package di

import android.content.Context
import androidx.work.WorkerFactory
import app.auth.AuthTokenProvider
import app.billing.BillingFlowParamsBasicStrategy
import app.billing.BillingFlowParamsSubsStrategy
import app.billing.serializer.InAppConsumablePurchaseSerializer
import app.billing.serializer.InAppNonConsumablePurchaseSerializer
import app.billing.serializer.PurchaseSerializer
import app.billing.serializer.SubscriptionPurchaseSerializer
import app.billing.ConsumablePurchaseMapper
import app.billing.NonConsumablePurchaseMapper
import app.billing.SubscriptionPurchaseMapper
import app.dispatch.DispatcherProvider
import app.json.JsonConfig
import app.store.BillingInteractor
import billing.BillingClientOwner
import billing.BillingRepository
import billing.PurchasesUpdatedObserver
import billing.SyncInAppNonConsumablePurchase
import co.cyrelor.modules.store.worker.StoreWorkerFactory
import com.facebook.react.ReactNativeHost
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.MediaType
import retrofit2.Retrofit
import server.StoreRepository
import storage.KeyValueStorage
import user.UserService

/**
 * Every dependency is built eagerly in the property initializers, top to bottom, so a field can
 * only use fields declared above it; each new instance builds its own billing client, repositories
 * and Retrofit service rather than sharing another instance's.
 */
class FeatureStoreComponent(
    context: Context,
    reactNativeHost: ReactNativeHost,
    dispatcherProvider: DispatcherProvider
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children; nothing here cancels the scope, so it lives as long as the component.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The same observer instance goes to the billing client owner and to the interactor, so
     * purchase updates that the client reports reach the interactor.
     */
    private val purchasesUpdatedObserver = PurchasesUpdatedObserver()
    private val billingClientOwner = BillingClientOwner(context, purchasesUpdatedObserver, scope)

    /**
     * The billing client owner reaches the repository twice, directly and through the subscription
     * flow strategy, so both use the one connected client.
     */
    private val billingRepository = BillingRepository(
        reactNativeHost,
        billingClientOwner,
        BillingFlowParamsBasicStrategy(),
        BillingFlowParamsSubsStrategy(billingClientOwner),
        dispatcherProvider
    )

    /**
     * The system property is read once, when the component is built; setting it later changes
     * nothing. Replies and bodies are converted with the shared JsonConfig.json as
     * application/json.
     */
    private val userService: UserService = Retrofit.Builder()
        .baseUrl(System.getProperty("cyrelor.api.url", "https://admin.example/"))
        .addConverterFactory(JsonConfig.json.asConverterFactory(MediaType.get("application/json")))
        .build()
        .create(UserService::class.java)

    /**
     * One mapper instance is shared by the store repository, the interactor and the worker
     * factory.
     */
    private val nonConsumablePurchaseMapper = NonConsumablePurchaseMapper()

    private val storeRepository = StoreRepository(
        userService,
        AuthTokenProvider(KeyValueStorage(context, dispatcherProvider)),
        nonConsumablePurchaseMapper,
        SubscriptionPurchaseMapper()
    )

    val billingInteractor = BillingInteractor(
        billingRepository,
        storeRepository,
        purchasesUpdatedObserver,
        SyncInAppNonConsumablePurchase(context),
        ConsumablePurchaseMapper(),
        nonConsumablePurchaseMapper
    )

    /**
     * Holds one serializer for each of three purchase kinds, each passed in as a new instance.
     */
    val purchaseSerializer = PurchaseSerializer(
        InAppConsumablePurchaseSerializer(),
        InAppNonConsumablePurchaseSerializer(),
        SubscriptionPurchaseSerializer()
    )

    /**
     * The worker factory gets the same repository and mapper as the interactor, so the sync worker
     * and the interactor talk to the server through one service and auth token provider.
     */
    val workerFactory: WorkerFactory = StoreWorkerFactory(nonConsumablePurchaseMapper, storeRepository)
}
