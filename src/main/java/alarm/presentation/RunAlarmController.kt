/*
 * Starts an alarm: it pauses whatever the player was playing, then fetches the alarm sound. Only
 * if both succeed does it mark the service as working with this alarm and log a started event.
 * Failures come back as results rather than exceptions, except cancellation.
 */
package alarm.presentation

import alarm.AlarmEvent
import alarm.analytics.AlarmEventFactory
import alarm.domain.PlayAlarmSoundUseCase
import alarm.service.UserAlarmServiceStateUseCase
import analytics.AlarmSaveAnalyticsEventsUseCase
import app.dispatch.DispatcherProvider
import app.result.AlarmSoundResult
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.player.CyrelorPlayer
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class RunAlarmController(
    private val cyrelorPlayer: CyrelorPlayer,
    private val dispatcherProvider: DispatcherProvider,
    private val playAlarmUseCase: PlayAlarmSoundUseCase,
    private val userAlarmServiceStateUseCase: UserAlarmServiceStateUseCase,
    private val alarmSaveAnalyticsEventsUseCase: AlarmSaveAnalyticsEventsUseCase,
    private val alarmAnalyticsEventFactory: AlarmEventFactory,
) {
    suspend fun runAlarm(alarm: Alarm): AlarmSoundResult<Unit> {
        // Player state is read and changed on the main-immediate dispatcher; the rest of the
        // method resumes on the caller's context.
        val startResult = withContext(dispatcherProvider.mainImmediate) {
            startPlayback()
        }
        // A start failure is passed through as it is, so the sound is never requested after it.
        val soundResult = when (startResult) {
            is AlarmSoundResult.Success -> playAlarmUseCase.execute()
            is AlarmSoundResult.Failure -> startResult
        }
        // For example, a failed alarm sound returns here, leaving the service state and analytics
        // untouched.
        if (soundResult !is AlarmSoundResult.Success) return soundResult
        updateUserAlarmState(alarm)
        saveWakeupEvent(alarm)
        return soundResult
    }

    private suspend fun updateUserAlarmState(alarm: Alarm) {
        userAlarmServiceStateUseCase.execute(
            AlarmEvent.Working(alarm)
        )
    }

    private suspend fun saveWakeupEvent(alarm: Alarm) {
        alarmSaveAnalyticsEventsUseCase.execute(
            alarmAnalyticsEventFactory.createStartedEvent(alarm.wakeup)
        )
    }

    // Cancellation is rethrown; any other error becomes a failure result.
    private fun startPlayback(): AlarmSoundResult<Unit> = try {
        cyrelorPlayer.apply {
            // Saved before stopPlayback, so it holds whether audio was playing before the alarm
            // took over.
            playerState.wasPlaying = activePlayer.isPlaying
            playerState.isAlarmActive = true
            stopPlayback()
        }
        AlarmSoundResult.Success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        AlarmSoundResult.Failure(e)
    }
}
