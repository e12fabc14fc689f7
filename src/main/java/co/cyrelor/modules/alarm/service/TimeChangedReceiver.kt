/*
 * Reacts to system clock and time zone change broadcasts by setting the item store to CHANGED and
 * then calling reschedule on a notification facade from AppModule. UserAlarmReceiver reads this
 * flag, so the update is issued before the reschedule.
 */
package co.cyrelor.modules.alarm.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.di.AppModule
import co.cyrelor.MainApplication
import melribex.ChangeKind
import melribex.ItemController
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import locator.ServiceLocator

class TimeChangedReceiver : BroadcastReceiver() {

    private val scope = MainScope()

    override fun onReceive(context: Context, intent: Intent) {
        val applicationContext = context.applicationContext as MainApplication
        val action = intent.action
        if (action == Intent.ACTION_TIME_CHANGED
            || action == Intent.ACTION_TIMEZONE_CHANGED
        ) {
            val itemController = ServiceLocator.get(applicationContext)
                .get(ItemController::class)
            val appModule = ServiceLocator.get(applicationContext)
                .get(AppModule::class)

            // The work runs in a MainScope coroutine, so onReceive returns before the update and
            // reschedule finish.
            scope.launch {
                itemController.update(ChangeKind.CHANGED)
                val alarmListUseCase = appModule.createAlarmListUseCase()
                alarmListUseCase.reschedule()
            }
        }
    }
}
