/*
 * Asks the user for the exact-alarm permission: from Android 12 (S) it opens the system screen
 * for this app; below S the permission needs no request.
 */
package permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

class ExactAlarmPermissionRequest(private val context: Context) {

    fun request() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
