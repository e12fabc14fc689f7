/*
 * The application: builds the app's components once, registers them in the ServiceLocator, lists
 * every React package for the React Native host and gives WorkManager its worker factories.
 */
package co.cyrelor

import android.app.Application
import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory
import app.dispatch.DispatcherProvider
import app.filedownload.FileRepository
import app.network.AssetDownloadManager
import app.network.AssetRepository
import app.player.PlayerModule
import app.react.AssetBundlePackage
import app.service.FileService
import app.thirdparty.NativeModulesPackage
import app.thirdparty.ThirdPartyGate
import app.work2.WorkConfiguration
import app.work2.WorkerFactoryInstaller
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
import kotlinx.coroutines.MainScope
import locator.ServiceLocator
import retrofit2.Retrofit

class MainApplication : Application(), ReactApplication, Configuration.Provider {

    private val delegatingWorkerFactory = DelegatingWorkerFactory()

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(
            CyrelorRootViewPackage(),
            AssetBundlePackage(this@MainApplication),
            NativeModulesPackage(),
            IgSharePackage(),
            LoNetWatchdogPackage(),
            SparksPackage(),
            StorePackage(this@MainApplication),
            IvanPackage(),
        )
    }

    override fun onCreate() {
        super.onCreate()
        val serviceLocator = ServiceLocator.from(this)
        val fileService = Retrofit.Builder().baseUrl("https://cdn.example/").build().create(FileService::class.java)
        val fileRepository = FileRepository(this, DispatcherProvider.DefaultDispatcherProvider(), fileService)
        serviceLocator.register(
            AssetBundleService::class,
            AssetBundleService(AssetDownloadManager(this, AssetRepository(this), fileRepository))
        )
        // Third-party SDKs start when JavaScript calls initThirdParty; none is configured in this build.
        ThirdPartyGate.setInitThirdPartyBlock { }

        val featureStoreComponent = FeatureStoreComponent(this, reactNativeHost)
        serviceLocator.register(FeatureStoreComponent::class, featureStoreComponent)
        WorkerFactoryInstaller(delegatingWorkerFactory, featureStoreComponent.workerFactory).install()
        val playerModule = PlayerModule(this, MainScope(), DispatcherProvider.DefaultDispatcherProvider())
        serviceLocator.register(PlayerModule::class, playerModule)
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun getWorkManagerConfiguration(): Configuration =
        WorkConfiguration(delegatingWorkerFactory).buildConfiguration()
}
