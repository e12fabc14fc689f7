/*
 * Tells whether the app may set exact alarms: always below Android 12 (S), and from then on only
 * while the system grants it.
 */
package permission

import android.app.AlarmManager
import android.os.Build

class AlarmPermission(private val alarmManager: AlarmManager?) {

    fun isGranted(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager?.canScheduleExactAlarms() == true
    }
}
