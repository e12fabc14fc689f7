/*
 * Makes the exact-alarm permission check and its request for the application.
 */
package alarm.factory

import android.app.AlarmManager
import android.app.Application
import androidx.core.content.ContextCompat
import permission.AlarmPermission
import permission.ExactAlarmPermissionRequest

/**
 * Each call builds a new object from the application context, so callers share no state between
 * checks and requests.
 */
class AlarmPermissionFactory(private val context: Application) {

    fun createPermission(): AlarmPermission {
        // ContextCompat.getSystemService can return null, and that value goes to AlarmPermission
        // unchecked.
        return AlarmPermission(ContextCompat.getSystemService(context, AlarmManager::class.java))
    }

    fun createPermissionRequest(): ExactAlarmPermissionRequest {
        return ExactAlarmPermissionRequest(context)
    }
}
