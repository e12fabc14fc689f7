/*
 * Contract for the battery-optimisation exemption: its request from an Activity, and its state.
 */
package alarm.domain

import permissions.BatteryOptimizationState
import android.app.Activity

interface BatteryOptimization {

    fun requestExemption(activity: Activity)

    fun getState(): BatteryOptimizationState
}
