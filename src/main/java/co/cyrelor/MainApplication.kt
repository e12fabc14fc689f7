/*
 * The application: builds the app's components once, registers them in the ServiceLocator, lists
 * every React package for the React Native host and gives WorkManager its worker factories.
 */
package co.cyrelor

import android.app.Application
import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory
import app.dispatch.DispatcherProvider
import app.player.PlayerModule
import app.work2.WorkConfiguration
import co.cyrelor.modules.ivan.IvanPackage
import co.cyrelor.modules.rootview.CyrelorRootViewPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import kotlinx.coroutines.MainScope
import locator.ServiceLocator

class MainApplication : Application(), ReactApplication, Configuration.Provider {

    private val delegatingWorkerFactory = DelegatingWorkerFactory()

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(
            CyrelorRootViewPackage(),
            IvanPackage(),
        )
    }

    override fun onCreate() {
        super.onCreate()
        val serviceLocator = ServiceLocator.from(this)
        val playerModule = PlayerModule(this, MainScope(), DispatcherProvider.DefaultDispatcherProvider())
        serviceLocator.register(PlayerModule::class, playerModule)
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun getWorkManagerConfiguration(): Configuration =
        WorkConfiguration(delegatingWorkerFactory).buildConfiguration()
}
