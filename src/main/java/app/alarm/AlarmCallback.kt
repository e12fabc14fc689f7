/*
 * Lets a listener hear either a cancel or a chosen alarm.
 */
package app.alarm

import co.cyrelor.alarm.domain.model.Alarm

interface AlarmCallback {
  fun onCancel()
  fun onAlarmSelected(alarm: Alarm)
}
