/*
 * Contract for an alarm screen that binds to an Activity and exposes its state.
 */
package alarm.domain

import permissions.AlarmScreenState
import android.app.Activity

interface AlarmScreen {

    fun bind(activity: Activity)

    fun getScreenState(): AlarmScreenState
}
