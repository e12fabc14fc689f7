/*
 * Builds the alarm feature's object graph by hand from a few app-wide inputs. Objects made once at
 * construction are handed out by the get methods, so all callers share them. The create methods,
 * and createAlarmStateUseCase, build new objects on every call, often through nested create calls.
 * Shared state still passes through the one alarmStates store, the one preference file and the one
 * MediaPlayer.
 */
package app.di

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import alarm.AlarmEvent
import alarm.analytics.AlarmEventFactory
import alarm.control.AlarmCancelAction
import alarm.control.AlarmCanceller
import alarm.control.AlarmScheduleAction
import alarm.control.AlarmStarter
import alarm.data.DelegatingItemStore
import alarm.data.LastUserAlarmRepositoryImpl
import alarm.data.UserAlarmRepositoryImpl
import alarm.data.UserAlarmServiceRepositoryImpl
import alarm.domain.AlarmRepository
import alarm.domain.UserAlarmRepository
import alarm.domain.AlarmScheduler
import alarm.domain.BatteryOptimization
import alarm.domain.PlayAlarmSoundUseCase
import alarm.domain.AlarmStatusUseCase
import alarm.domain.DeleteUserAlarmUseCase
import alarm.domain.StartAlarmScheduler
import alarm.domain.StopAlarmScheduler
import alarm.domain.UserAlarmListWorkOperationUseCase
import alarm.domain.UserAlarmStateTimestampUseCase
import alarm.factory.AlarmPermissionFactory
import alarm.service.StopAlarmUseCase
import alarm.service.UserAlarmServiceStateUseCase
import analytics.AlarmSaveAnalyticsEventsUseCase
import alarm.presentation.RunAlarmController
import alarm.proxy.AlarmCallbackImpl
import alarm.proxy.HuaweiBatteryOptimization
import alarm.proxy.AlarmSchedulerImpl
import alarm.proxy.ParkedPromise
import alarm.notify.AlarmRinger
import alarm.sound.AlarmSoundPlayer
import permission.AlarmPermission
import permission.ExactAlarmPermissionRequest
import app.alarm.analytics.AlarmAnalyticsEventRepositoryImpl
import app.alarm.AlarmNotifier
import app.date.PatternDateFormatter
import app.dispatch.DispatcherProvider
import app.json.JsonConfig
import app.json.JsonHolderRef
import app.locale.LocaleProvider
import app.store.MelriBex
import app.store.SharedPreferenceStore
import app.tracks.TrackRepository
import app.work.AlarmWorkerFactory
import app.work.WorkScheduler
import clock.DeviceClock
import co.cyrelor.modules.player.CyrelorPlayer

/**
 * Every built object reuses these long-lived inputs; the module releases none of them.
 */
class AppModule(
    private val context: Application,
    private val cyrelorPlayer: CyrelorPlayer,
    private val mediaPlayer: MediaPlayer,
    private val dispatcherProvider: DispatcherProvider,
    private val workManagerQueue: WorkScheduler,
) {
    /**
     * Made once; each use case from createAlarmStateUseCase wraps this same instance, so they share
     * alarm event state.
     */
    private val alarmStates = DelegatingItemStore(MelriBex<AlarmEvent>())

    private val factory = AlarmPermissionFactory(context)

    /**
     * This one instance goes to getAlarmPermission and createAlarmListUseCase, so both see the same
     * permission state.
     */
    private val alarmPermission = factory.createPermission()

    private val alarmPermissionRequest = factory.createPermissionRequest()

    private val alarmNotifier = AlarmNotifier(context)

    private val parkedPromise = ParkedPromise()

    private val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)

    private val batteryOptimization = HuaweiBatteryOptimization(context.packageName, powerManager)

    /**
     * Looked up on each call and may be null when the service is unavailable; the scheduler takes
     * the nullable value.
     */
    private fun alarmManager(): AlarmManager? {
        return ContextCompat.getSystemService(context, AlarmManager::class.java)
    }

    private fun createScheduler(): AlarmScheduler {
        return AlarmSchedulerImpl(context, alarmNotifier, alarmManager())
    }

    private fun createAlarmCallback(): app.alarm.AlarmCallback {
        return AlarmCallbackImpl(context)
    }

    /**
     * Each call makes a new sound player, but all of them drive the single MediaPlayer given to
     * the module.
     */
    private fun createAlarmSoundPlayer(): AlarmSoundPlayer {
        return AlarmSoundPlayer(
            context,
            mediaPlayer,
            ContextCompat.getSystemService(context, AudioManager::class.java)
        )
    }

    /**
     * Returns a new JsonHolderRef over JsonConfig on every call; the preference-backed
     * repositories each take one.
     */
    private fun createJsonHolder() = JsonHolderRef(JsonConfig)

    private fun createPlayAlarmSoundUseCase(): PlayAlarmSoundUseCase {
        return PlayAlarmSoundUseCase(
            createAlarmSoundPlayer()
        )
    }

    /**
     * Android returns one SharedPreferences object per file name within a process, so every store
     * built here shares the same private data.
     */
    private fun createFeaturePrefs(): SharedPreferenceStore {
        val sharedPreferences = context.getSharedPreferences("feature_alarm_prefs", Context.MODE_PRIVATE)
        return SharedPreferenceStore(sharedPreferences, dispatcherProvider)
    }

    /**
     * API 31 (S) and up schedules through the work scheduler; below that, for example on SDK 30,
     * it uses AlarmStarter over a new AlarmCallbackImpl.
     */
    private fun createAlarmStartAction(): AlarmScheduleAction {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            StartAlarmScheduler(workManagerQueue)
        } else {
            AlarmStarter(createAlarmCallback())
        }
    }

    /**
     * Uses the same version split as createAlarmStartAction, so stopping goes through the same
     * mechanism that started.
     */
    private fun createAlarmStopAction(): AlarmCancelAction {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            StopAlarmScheduler(workManagerQueue)
        } else {
            AlarmCanceller(createAlarmCallback())
        }
    }

    private fun createRepository(): UserAlarmRepository {
        return UserAlarmRepositoryImpl(createFeaturePrefs(), dispatcherProvider, createJsonHolder())
    }

    /**
     * A new use case on each call; only the alarmStates store behind
     * it is shared.
     */
    fun createAlarmStateUseCase(): UserAlarmServiceStateUseCase {
        return UserAlarmServiceStateUseCase(UserAlarmServiceRepositoryImpl(alarmStates))
    }

    /**
     * The single d in the pattern leaves the day of month unpadded; the default locale is read on
     * each call.
     */
    fun createAnalyticsEventFactory(): AlarmEventFactory {
        return AlarmEventFactory(
            PatternDateFormatter(
                "yyyy-MM-d HH:mm:ss.SSSS",
                LocaleProvider().getDefaultLocale()
            ),
            DeviceClock(context),
        )
    }

    fun createAnalyticsEventRepository(): TrackRepository {
        return AlarmAnalyticsEventRepositoryImpl(
            createFeaturePrefs(),
            createJsonHolder(),
            dispatcherProvider
        )
    }

    /**
     * Returns the instance made at construction, not a new one.
     */
    fun getAlarmPermission(): AlarmPermission {
        return alarmPermission
    }

    fun getAlarmPermissionRequest(): ExactAlarmPermissionRequest {
        return alarmPermissionRequest
    }

    fun createSaveAnalyticsEventsUseCase(): AlarmSaveAnalyticsEventsUseCase {
        return AlarmSaveAnalyticsEventsUseCase(createAnalyticsEventRepository(), )
    }

    fun createAlarmStatusUseCase(): AlarmStatusUseCase {
        return AlarmStatusUseCase(createAlarmStateUseCase(), createAlarmListUseCase())
    }

    fun createAlarmWorkerFactory(): AlarmWorkerFactory {
        return AlarmWorkerFactory(alarmNotifier, cyrelorPlayer, createRunAlarmController())
    }

    fun getParkedPromise(): ParkedPromise {
        return parkedPromise
    }

    fun createDeleteAlarmUseCase(): DeleteUserAlarmUseCase {
        return DeleteUserAlarmUseCase(createRepository(), createScheduler())
    }

    fun createLastAlarmRepository(): AlarmRepository {
        return LastUserAlarmRepositoryImpl(createFeaturePrefs(), dispatcherProvider, createJsonHolder())
    }

    fun getAlarmNotifier(): AlarmNotifier {
        return alarmNotifier
    }

    fun getBatteryOptimization(): BatteryOptimization {
        return batteryOptimization
    }

    /**
     * Everything here is new on each call except the audio player and the alarmStates store behind
     * the service-state use case.
     */
    fun createRunAlarmController(): RunAlarmController {
        return RunAlarmController(
            cyrelorPlayer,
            dispatcherProvider,
            createPlayAlarmSoundUseCase(),
            createAlarmStateUseCase(),
            createSaveAnalyticsEventsUseCase(),
            createAnalyticsEventFactory(),
        )
    }

    fun createAlarmRinger(): AlarmRinger {
        return AlarmRinger(createAlarmStartAction())
    }

    fun createStopAlarmUseCase(): StopAlarmUseCase{
        return StopAlarmUseCase(createAlarmSoundPlayer(), createAlarmStopAction())
    }

    /**
     * The timestamp use case, repository and scheduler are new on each call; alarmPermission is the
     * shared instance.
     */
    fun createAlarmListUseCase(): UserAlarmListWorkOperationUseCase {
        return UserAlarmListWorkOperationUseCase(UserAlarmStateTimestampUseCase(dispatcherProvider, createLastAlarmRepository()), createRepository(), alarmPermission, createScheduler())
    }
}
