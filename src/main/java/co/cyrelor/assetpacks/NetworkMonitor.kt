/*
 * Classifies the device's connection as no connection, cellular or Wi-Fi, and pushes that value to
 * registered callbacks whenever the system signals a possible change. Construction does all the
 * wiring. It stores the optional first callback and registers a doze receiver on API 23 and up. It
 * registers a default-network callback on API 24 and up, or a filtered network callback below
 * that, then notifies once. Every system event funnels into notifyListeners, which recomputes the
 * type for each callback, so callbacks get a fresh reading rather than data from the event.
 */
package co.cyrelor.assetpacks

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PowerManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks connectivity and doze state and reports the current [ConnectionType] to its listeners.
 */
class NetworkMonitor(private val context: Context, private val initialListener: ((ConnectionType) -> Unit)? = null) {

  private val listeners: MutableList<(ConnectionType) -> Unit> = CopyOnWriteArrayList()

  init {
    if (initialListener != null) {
      listeners.add(initialListener)
    }

    // Receivers and callbacks are registered on the application context, not on the context passed
    // in.
    val appContext = context.applicationContext

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      registerIdleReceiver(appContext)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      registerDefaultNetworkCallback(appContext)
    } else {
      registerLegacyNetworkCallback(appContext)
    }

    // Fires once at construction so the initial listener learns the current type without waiting
    // for an event.
    notifyListeners(appContext)
  }

  @TargetApi(Build.VERSION_CODES.M)
  private fun isInDozeMode(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      // Doze counts only when the app is not exempt from battery optimizations; an exempt app sees
      // its real network while the device is idle.
      return powerManager.isDeviceIdleMode && !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    return false
  }

  @TargetApi(Build.VERSION_CODES.M)
  private fun registerIdleReceiver(context: Context) {
    val receiver = object : BroadcastReceiver() {
      // Idle-mode changes carry no network, so the receiver just triggers a recomputation.
      override fun onReceive(context: Context, intent: Intent) = notifyListeners(context)
    }

    val filter = IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED")
    context.registerReceiver(receiver, filter)
  }

  @TargetApi(Build.VERSION_CODES.M)
  private fun registerLegacyNetworkCallback(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val requestBuilder = NetworkRequest.Builder()

    // Only networks that offer internet and are not restricted trigger these callbacks.
    requestBuilder
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)

    manager.registerNetworkCallback(
        requestBuilder.build(),
        object : ConnectivityManager.NetworkCallback() {
          override fun onAvailable(network: Network) = notifyListeners(context)
          override fun onLosing(network: Network, maxMsToLive: Int) = notifyListeners(context)
          override fun onLost(network: Network) = notifyListeners(context)
        }
    )
  }

  @TargetApi(Build.VERSION_CODES.N)
  private fun registerDefaultNetworkCallback(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) = notifyListeners(context)
      override fun onLosing(network: Network, maxMsToLive: Int) = notifyListeners(context)
      override fun onLost(network: Network) = notifyListeners(context)
    })
  }

  fun addListener(listener: (ConnectionType) -> Unit) {
    this.listeners.add { listener(it) }
  }

  /**
   * The type is recomputed inside the loop, so with three listeners one event queries the system
   * services three times.
   */
  fun notifyListeners(context: Context) =
      this.listeners.forEach { block -> block(this.currentConnectionType(context)) }

  fun currentConnectionType(context: Context): ConnectionType {
    // Doze overrides the active network: an idle, non-exempt device reports NoConnection even on
    // Wi-Fi.
    if (isInDozeMode(context)) {
      return ConnectionType.NoConnection
    }

    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = manager.activeNetworkInfo

    return if (networkInfo != null) {
      when (networkInfo.type) {
        // Ethernet is reported as WiFi, any other active type falls to Cellular, and no active
        // network gives NoConnection.
        ConnectivityManager.TYPE_WIFI,
        ConnectivityManager.TYPE_ETHERNET -> ConnectionType.WiFi
        else -> ConnectionType.Cellular
      }
    } else ConnectionType.NoConnection
  }

  // True when the current connection type is not NoConnection.
  fun isConnected() = currentConnectionType(context) != ConnectionType.NoConnection

  // Runs the function now when connected; while offline it runs once, on the first later change to a
  // connected type.
  fun runWhenConnected(function: () -> Unit) {
      if (!this.isConnected()) {
        this.listeners.add(object : (ConnectionType) -> Unit {
         // The listener removes itself, so function runs only on the first notification with a
         // connected type.
         override fun invoke(type: ConnectionType) {
           if (type != ConnectionType.NoConnection && listeners.remove(this)) {
             function()
           }
         }
       })
      } else {
        function()
      }
  }
}
