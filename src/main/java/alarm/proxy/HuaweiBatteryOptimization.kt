/*
 * Reports whether the app is exempt from battery optimisation on Huawei devices, where it stops
 * alarms, and opens the system request to exempt it. Elsewhere the state is SKIP.
 */
package alarm.proxy

import alarm.domain.BatteryOptimization
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import permissions.BatteryOptimizationState

class HuaweiBatteryOptimization(
    private val packageName: String,
    private val powerManager: PowerManager?,
) : BatteryOptimization {

    @SuppressLint("BatteryLife")
    override fun requestExemption(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        )
    }

    override fun getState(): BatteryOptimizationState {
        if (powerManager == null || !Build.MANUFACTURER.equals("huawei", ignoreCase = true)) {
            return BatteryOptimizationState.SKIP
        }
        return if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            BatteryOptimizationState.GRANTED
        } else {
            BatteryOptimizationState.DENIED
        }
    }
}
