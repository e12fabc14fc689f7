/*
 * Tracks the device's connection kind and pushes it to registered callbacks and a state flow. The
 * constructor registers a receiver for idle-mode changes and a default-network callback, then
 * publishes the current type once. Every later event calls notifyListeners, which reads the type
 * again from the system and ignores the event's own arguments. Idle mode without a
 * battery-optimization exemption always reads as NoConnection.
 */
package app.network

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.os.PowerManager
import app.flow.MutableFlow
import app.flow.createMutableFlow
import app.network.NetworkType.Cellular
import app.network.NetworkType.NoConnection
import app.network.NetworkType.WiFi
import java.util.concurrent.CopyOnWriteArrayList

class NetworkMonitor(
    private val context: Context,
    callback: ((NetworkType) -> Unit)? = null
) {

    /**
     * addListener only appends, so a callback added twice runs twice on each notification. A
     * copy-on-write list lets the system's callback threads notify while another thread adds, and
     * lets a listener remove itself while being notified.
     */
    private val listeners = CopyOnWriteArrayList<(NetworkType) -> Unit>()

    private val state: MutableFlow<NetworkType> = createMutableFlow()

    init {
        // The constructor callback is added before the first notifyListeners call so that it
        // receives the initial type.
        callback?.let {
            listeners.add(it)
        }

        val applicationContext: Context = context.applicationContext

        registerIdleReceiver(applicationContext)
        registerNetworkCallback(applicationContext)
        notifyListeners(applicationContext)
    }

    // In idle mode without a battery optimization exemption the app has no network access
    private fun isDeviceIdle(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isDeviceIdleMode && !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun registerIdleReceiver(context: Context) {
        val idleFilter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                notifyListeners(context)
            }
        }, idleFilter)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun registerNetworkCallback(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // The Network argument is not used, because on availability, losing or loss the active
            // network may be a different one.
            override fun onAvailable(network: Network) {
                notifyListeners(context)
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                notifyListeners(context)
            }

            override fun onLost(network: Network) {
                notifyListeners(context)
            }
        })
    }

    fun addListener(listener: (NetworkType) -> Unit) {
        listeners.add(listener)
    }

    fun notifyListeners(context: Context) {
        val networkType = getNetworkType(context)

        listeners.forEach {
            it(networkType)
        }
        state.setValue(networkType)
    }

    fun getNetworkType(context: Context): NetworkType {
        when {
            // Idle mode wins: with WiFi active but the device idle and not exempt, the result is
            // still NoConnection.
            isDeviceIdle(context) -> {
                return NoConnection
            }
            else -> {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo

                return when {
                    activeNetwork == null -> NoConnection
                    // Ethernet counts as WiFi, and any other active type, such as mobile or VPN,
                    // falls through to Cellular.
                    activeNetwork.type == ConnectivityManager.TYPE_WIFI -> WiFi
                    activeNetwork.type == ConnectivityManager.TYPE_ETHERNET -> WiFi
                    else -> Cellular
                }
            }
        }
    }

    fun isOffline(): Boolean = getNetworkType(context) == NoConnection

    fun runWhenConnected(function: () -> Unit) {
        when {
            // When offline, a listener is added that removes itself and calls function on the first
            // later notification reporting WiFi or Cellular. Online, function is called right away.
            isOffline() -> addListener(object : (NetworkType) -> Unit {
                override fun invoke(type: NetworkType) {
                    if (type != NoConnection && listeners.remove(this)) function()
                }
            })
            else -> function()
        }
    }
}
