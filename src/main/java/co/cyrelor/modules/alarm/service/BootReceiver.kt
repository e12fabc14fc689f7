/*
 * Reschedules all user alarms when the device finishes booting or when the exact-alarm permission
 * state changes, using a use case from AppModule that runs on a main-thread coroutine scope. The
 * companion methods switch this receiver's manifest component on or off at runtime, so these
 * broadcasts reach it only while it is enabled.
 */
package co.cyrelor.modules.alarm.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import co.cyrelor.MainApplication
import app.di.AppModule
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import locator.ServiceLocator

class BootReceiver : BroadcastReceiver() {

    private val scope = MainScope()

    companion object {
        fun enableReceiver(context: Context) {
            val receiver = ComponentName(context, BootReceiver::class.java)
            val pm: PackageManager = context.packageManager

            // DONT_KILL_APP keeps the running app process alive while the component state changes.
            pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        fun disableReceiver(context: Context) {
            val receiver = ComponentName(context, BootReceiver::class.java)
            val pm: PackageManager = context.packageManager

            pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    private fun rescheduleAlarms(context: Context) {
        val appContext = context.applicationContext
        // The application context must be a MainApplication, and any other type makes this cast
        // throw ClassCastException.
        val serviceLocator = ServiceLocator.from(appContext as MainApplication)
        val appModule = serviceLocator.get(AppModule::class)
        scope.launch {
            appModule
                .createAlarmListUseCase()
                .reschedule()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Boot completion and the AlarmManager exact-alarm permission broadcast both lead to the
        // same rescheduling, and any other action is ignored.
        when (intent.action) {

            Intent.ACTION_BOOT_COMPLETED -> rescheduleAlarms(context)

            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" -> rescheduleAlarms(context)

        }
    }
}
