/*
 * The application: builds the app's components once, registers them in the ServiceLocator, lists
 * every React package for the React Native host and gives WorkManager its worker factories.
 */
package co.cyrelor

import android.app.Application
import android.media.MediaPlayer
import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory
import app.di.AppModule
import app.dispatch.DispatcherProvider
import app.filedownload.FileRepository
import app.network.AssetDownloadManager
import app.network.AssetRepository
import app.player.PlayerModule
import app.react.AssetBundlePackage
import app.service.FileService
import app.store.MelriBex
import app.thirdparty.NativeModulesPackage
import app.thirdparty.ThirdPartyGate
import app.work.WorkConfiguration
import app.work.WorkManagerScheduler
import app.work.WorkerFactoryInstaller
import assetbundle.AssetBundleService
import co.cyrelor.modules.igshare.IgSharePackage
import co.cyrelor.modules.ivan.IvanPackage
import co.cyrelor.modules.lonetwatchdog.LoNetWatchdogPackage
import co.cyrelor.modules.rootview.CyrelorRootViewPackage
import co.cyrelor.modules.sparks.SparksPackage
import co.cyrelor.modules.store.StorePackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import di.FeatureStoreComponent
import co.cyrelor.modules.alarm.AlarmReactPackage
import kotlinx.coroutines.MainScope
import locator.ServiceLocator
import melribex.HeapItemStore
import melribex.ItemController
import melribex.StoreItemRepository
import retrofit2.Retrofit

class MainApplication : Application(), ReactApplication, Configuration.Provider {

    /**
     * One factory collects every installed worker factory; when WorkManager asks it for a worker,
     * it tries them in the order they were added and uses the first non-null worker.
     */
    private val delegatingWorkerFactory = DelegatingWorkerFactory()

    private val reactNativeHost = object : ReactNativeHost(this) {
        // AssetBundlePackage reads AssetBundleService from the ServiceLocator. It therefore needs
        // onCreate to have registered that service first.
        override fun getPackages(): List<ReactPackage> = listOf(
            CyrelorRootViewPackage(),
            IvanPackage(),
            AlarmReactPackage(this@MainApplication),
            AssetBundlePackage(this@MainApplication),
            NativeModulesPackage(),
            IgSharePackage(),
            LoNetWatchdogPackage(),
            SparksPackage(),
            StorePackage(this@MainApplication),
        )
    }

    override fun onCreate() {
        super.onCreate()
        // The locator is keyed by class, and other components read these entries back with get, as
        // MainActivity does for AppModule.
        val serviceLocator = ServiceLocator.from(this)
        val dispatcherProvider = DispatcherProvider.DefaultDispatcherProvider()
        // MainScope is never cancelled here, so the player's coroutines live as long as the
        // process.
        val playerModule = PlayerModule(this, MainScope(), dispatcherProvider)
        serviceLocator.register(PlayerModule::class, playerModule)
        // PlayerModule is built and registered first because AppModule takes its player.
        val appModule = AppModule(
            this,
            playerModule.player,
            MediaPlayer(),
            dispatcherProvider,
            WorkManagerScheduler(this),
        )
        serviceLocator.register(AppModule::class, appModule)
        // The item store is the in-memory MelriBex. Its item is lost with the process, and getItem
        // gives null until the first setItem.
        serviceLocator.register(ItemController::class, ItemController(StoreItemRepository(HeapItemStore(MelriBex()))))
        // Alarm workers are installed before the store workers, so the alarm factory is asked
        // first for each worker class name.
        WorkerFactoryInstaller(delegatingWorkerFactory, appModule.createAlarmWorkerFactory()).install()
        // FileService.download takes a full URL, so this base URL only applies to relative paths.
        // No converter is added, because ResponseBody needs none.
        val fileService = Retrofit.Builder().baseUrl("https://cdn.example/").build().create(FileService::class.java)
        val fileRepository = FileRepository(this, dispatcherProvider, fileService)
        serviceLocator.register(
            AssetBundleService::class,
            AssetBundleService(AssetDownloadManager(this, AssetRepository(this), fileRepository))
        )
        // Third-party SDKs start when JavaScript calls initThirdParty; none is configured in this build.
        ThirdPartyGate.setInitThirdPartyBlock { }

        // The store component gets the React Native host, the same one getReactNativeHost returns.
        val featureStoreComponent = FeatureStoreComponent(this, reactNativeHost, dispatcherProvider)
        serviceLocator.register(FeatureStoreComponent::class, featureStoreComponent)
        // This runs during onCreate, before WorkManager can be started from the application's
        // configuration. Because of that, pending store work finds its worker factory.
        WorkerFactoryInstaller(delegatingWorkerFactory, featureStoreComponent.workerFactory).install()
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    /**
     * WorkManager calls this when it first starts. Factories added to the delegating factory are
     * used for every worker it creates afterwards, whenever they were added.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        WorkConfiguration(delegatingWorkerFactory).buildConfiguration()
}
