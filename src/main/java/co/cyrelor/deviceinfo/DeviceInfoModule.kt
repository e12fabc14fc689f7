/*
 * Exposes the device's total storage size to JavaScript as a React Native bridge module, and
 * answers through a Promise instead of a return value.
 */
package co.cyrelor.deviceinfo

import android.app.usage.StorageStatsManager
import android.os.storage.StorageManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException

class DeviceInfoModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    @ReactMethod
    @Throws(IOException::class)
    fun getTotalStorageSize(promise: Promise) {
        val storageStatsManager = ContextCompat.getSystemService(context, StorageStatsManager::class.java)
        // If StorageStatsManager is missing, the promise is rejected instead of an exception being
        // thrown, so the JavaScript caller sees a failed promise.
        if (storageStatsManager == null) {
            promise.reject(IllegalStateException("StorageStatsManager is not available"))
        } else {
            // The byte count of the default storage volume is converted from Long to Double
            // because bridge numbers travel as doubles.
            promise.resolve((storageStatsManager.getTotalBytes(StorageManager.UUID_DEFAULT).toDouble()))
        }
    }

    override fun getName(): String {
        return "DeviceInfoModule"
    }
}
