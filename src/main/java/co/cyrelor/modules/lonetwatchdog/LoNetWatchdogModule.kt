/*
 * Exposes network status to JavaScript as LoNetWatchdog, both on request and as LoNetStatusChanged
 * events. Each status is encoded as a netStatus code and a netStatusString label.
 */
package co.cyrelor.modules.lonetwatchdog

import co.cyrelor.assetpacks.ConnectionType
import co.cyrelor.assetpacks.NetworkMonitor
import co.cyrelor.billing.sendEvent
import co.cyrelor.billing.toWritableMap
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LoNetWatchdogModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName() = "LoNetWatchdog"
    /**
     * Lazy: no NetworkMonitor exists, and so no status-change event can be sent, until
     * getNetStatus is first called.
     */
    private val networkMonitor: NetworkMonitor by lazy {
        NetworkMonitor(context) { status ->
            context.sendEvent(EVENT_STATUS_CHANGED, status.toMap())
        }
    }

    private fun ConnectionType.toMap() = mapOf(
        "netStatus" to code,
        "netStatusString" to label
    )

    @ReactMethod
    fun getNetStatus(callback: Callback) {
        // Follows the error-first callback shape: a null error, then the current status map.
        callback.invoke(
            null,
            networkMonitor.currentConnectionType(context).toMap().toWritableMap()
        )
    }

    companion object {
        const val EVENT_STATUS_CHANGED = "LoNetStatusChanged"
    }
}
