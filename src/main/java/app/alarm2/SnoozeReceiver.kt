/*
 * Broadcast receiver that the alarm notification's delete intent targets, with the alarm under the
 * KEY_ALARM extra.
 */
package app.alarm2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SnoozeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        TODO("SNOOZE")
    }
}
