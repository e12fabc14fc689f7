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
import app.player.PlayerModule
import app.store.MelriBex
import app.work2.WorkConfiguration
import app.work2.WorkManagerScheduler
import app.work2.WorkerFactoryInstaller
import co.cyrelor.modules.ivan.IvanPackage
import co.cyrelor.modules.rootview.CyrelorRootViewPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import k3.AlarmReactPackage
import kotlinx.coroutines.MainScope
import locator.ServiceLocator
import melribex.HeapItemStore
import melribex.ItemController
import melribex.StoreItemRepository

class MainApplication : Application(), ReactApplication, Configuration.Provider {

    private val delegatingWorkerFactory = DelegatingWorkerFactory()

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(
            CyrelorRootViewPackage(),
            IvanPackage(),
            AlarmReactPackage(this@MainApplication),
        )
    }

    override fun onCreate() {
        super.onCreate()
        val serviceLocator = ServiceLocator.from(this)
        val playerModule = PlayerModule(this, MainScope(), DispatcherProvider.DefaultDispatcherProvider())
        serviceLocator.register(PlayerModule::class, playerModule)
        val appModule = AppModule(
            this,
            playerModule.player,
            MediaPlayer(),
            DispatcherProvider.DefaultDispatcherProvider(),
            WorkManagerScheduler(this),
        )
        serviceLocator.register(AppModule::class, appModule)
        serviceLocator.register(ItemController::class, ItemController(StoreItemRepository(HeapItemStore(MelriBex()))))
        WorkerFactoryInstaller(delegatingWorkerFactory, appModule.createAlarmPlayer()).install()
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun getWorkManagerConfiguration(): Configuration =
        WorkConfiguration(delegatingWorkerFactory).buildConfiguration()
}
