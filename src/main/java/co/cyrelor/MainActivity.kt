/*
 * The activity that hosts the React root view. Opened with an alarm under KEY_ALARM (the ringing
 * notification's tap), it shows the alarm screen over it until the alarm is stopped.
 */
package co.cyrelor

import alarm.AlarmEvent
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.di.AppModule
import co.cyrelor.alarm.domain.model.Alarm
import com.facebook.react.ReactActivity
import alarm.presentation.AlarmScreenFragment
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import locator.ServiceLocator

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "Cyrelor"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a recreated activity the fragment manager restores the alarm screen itself, so it is
        // only added on a fresh start.
        if (savedInstanceState == null) {
            showAlarmScreen(intent)
        }
        // Collection lasts as long as the lifecycle scope, so an Idle state that arrives while the
        // activity is stopped still closes the screen.
        val alarmState = ServiceLocator.from(application).get(AppModule::class).createAlarmStateUseCase()
        lifecycleScope.launch {
            alarmState.state()
                .filter { it is AlarmEvent.Idle }
                .collect { closeAlarmScreen() }
        }
    }

    /**
     * A later intent that carries an alarm replaces the shown alarm screen with one for the new
     * alarm.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showAlarmScreen(intent)
    }

    private fun showAlarmScreen(intent: Intent?) {
        // Intents without an alarm, such as a launcher start, leave the React view alone.
        val alarm = intent?.getParcelableExtra<Alarm>(KEY_ALARM) ?: return
        // Replacing into android.R.id.content puts the fragment over the React root view, and the
        // tag lets closeAlarmScreen find it again.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, AlarmScreenFragment.create(alarm), ALARM_SCREEN_TAG)
            .commit()
    }

    private fun closeAlarmScreen() {
        val fragment = supportFragmentManager.findFragmentByTag(ALARM_SCREEN_TAG) ?: return
        // commitAllowingStateLoss is used because Idle can arrive after the state is saved, where
        // commit would throw.
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    private companion object {
        const val KEY_ALARM = "KEY_ALARM"
        const val ALARM_SCREEN_TAG = "alarm_screen"
    }
}
