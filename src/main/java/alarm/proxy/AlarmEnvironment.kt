/*
 * Reports whether the app is exempt from battery optimisation on Huawei devices, where it stops
 * alarms, and opens the system request to exempt it. Elsewhere the state is SKIP.
 */
package alarm.proxy

import alarm.domain.AlarmScreen
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import permissions.AlarmScreenState

class AlarmEnvironment(
    private val packageName: String,
    private val powerManager: PowerManager?,
) : AlarmScreen {

    @SuppressLint("BatteryLife")
    override fun bind(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        )
    }

    override fun getScreenState(): AlarmScreenState {
        if (powerManager == null || !Build.MANUFACTURER.equals("huawei", ignoreCase = true)) {
            return AlarmScreenState.SKIP
        }
        return if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            AlarmScreenState.GRANTED
        } else {
            AlarmScreenState.DENIED
        }
    }
}
