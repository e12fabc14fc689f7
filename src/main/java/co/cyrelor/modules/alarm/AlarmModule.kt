/*
 * A React Native native module that connects JavaScript calls to alarm storage, alarm service
 * state, analytics and permission checks. Each @ReactMethod either answers its Promise at once or
 * launches a coroutine on the shared mainScope. That coroutine calls a collaborator taken from the
 * injected component, converts the result with a mapper and resolves the Promise. The calls that
 * change alarms (add, update, remove, removeAll, setAlarmActive) also push a fresh status map as
 * ALARM_CHANGE_EVENT before resolving. init starts observing service state, and that subscription
 * is what sends analytics.
 */
package co.cyrelor.modules.alarm

import android.annotation.SuppressLint
import alarm.AlarmEvent
import app.alarm.analytics.AlarmAnalyticsBridge
import app.di.AppModule
import app.flow.collectWith
import app.utils.sendWritableMapEvent
import co.cyrelor.R
import co.cyrelor.alarm.domain.model.AlarmId
import co.cyrelor.modules.alarm.service.BootReceiver
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import permissions.BatteryOptimizationState
import alarm.domain.SendAlarmAnalyticsUseCase

@Suppress("unused")
class AlarmModule(
  featureAlarmComponent: AppModule,
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

  /**
   * All launched work runs on the main dispatcher, and MainScope's SupervisorJob keeps one failed
   * launch from cancelling the others that share this scope.
   */
  private val mainScope: CoroutineScope = MainScope()

  private val reactUserAlarmMapper = AlarmMapper(
    context.getString(R.string.alarm_notification_channel_id)
  )

  private val reactUserAlarmStatusMapper = AlarmStatusMapper()

  private val userAlarmListWorkOperationUseCase = featureAlarmComponent.createAlarmListUseCase()

  private val deleteUserAlarmUseCase = featureAlarmComponent.createDeleteAlarmUseCase()

  private val userAlarmServiceStateUseCase = featureAlarmComponent.createAlarmStateUseCase()

  private val reactAnalyticsEventMapper = AnalyticsEventMapper()

  private val alarmInstrumentation = AlarmAnalyticsBridge(
    context,
    reactAnalyticsEventMapper,
  )

  private val alarmSendAnalyticsUseCase = SendAlarmAnalyticsUseCase(
    alarmInstrumentation,
    featureAlarmComponent.createAnalyticsEventRepository(),
  )

  private val alarmStatusOperationsUseCase = featureAlarmComponent.createAlarmStatusUseCase()

  private val alarmPermission = featureAlarmComponent.getAlarmPermission()

  private val alarmPermissionRequest = featureAlarmComponent.getAlarmPermissionRequest()

  /**
   * The state subscription that init started; a later init cancels it before starting its own.
   */
  private var stateSubscription: Job? = null

  private val batteryOptimizationResolver = featureAlarmComponent.getParkedPromise()

  private val permissionsManager = featureAlarmComponent.getBatteryOptimization()

  /**
   * Answers a parked requestHuaweiPermissions promise with the state found when the user comes
   * back from the system screen.
   */
  init {
    context.addLifecycleEventListener(object : LifecycleEventListener {
      override fun onHostResume() {
        batteryOptimizationResolver.complete(permissionsManager.getState().toResult())
      }

      override fun onHostPause() {}

      override fun onHostDestroy() {}
    })
  }

  /**
   * getList calls this with whether a next alarm exists, so the receiver's enabled state follows
   * that result after each list fetch.
   */
  private fun enableOrDisableBootReceiver(enable: Boolean) {
    if (enable) {
      BootReceiver.enableReceiver(context)
    } else {
      BootReceiver.disableReceiver(context)
    }
  }

  /**
   * Idle records the open-affirmation event before calling sendEvents, Stopped only calls
   * sendEvents, and Working or any other state does nothing.
   */
  private suspend fun handleAlarmServiceState(state: AlarmEvent) {
    when (state) {
      is AlarmEvent.Idle -> {
        alarmInstrumentation.sendOpenAffirmationEvent()
        alarmSendAnalyticsUseCase.sendEvents()
      }
      is AlarmEvent.Working -> {}
      is AlarmEvent.Stopped -> {
        alarmSendAnalyticsUseCase.sendEvents()
      }
      else -> {}
    }
  }

  /**
   * Shared by init and sendUpdatedAlarmStatus; getStatus does the same two steps inline.
   */
  private suspend fun mapAlarmStatusToReact(): WritableMap {
    return alarmStatusOperationsUseCase.getAlarmStatus().let(
      reactUserAlarmStatusMapper::statusToMap
    )
  }

  private suspend fun sendUpdatedAlarmStatus() {
    context.sendWritableMapEvent(
      "ALARM_CHANGE_EVENT",
      mapAlarmStatusToReact(),
    )
  }

  @ReactMethod
  @Suppress("unused")
  fun add(details: ReadableMap, promise: Promise) {
    mainScope.launch {
      // The Promise resolves with the alarm that addAlarm returns, not with a copy of the incoming
      // map.
      val userAlarm = details.let(reactUserAlarmMapper::toAlarm)
        .let { data -> userAlarmListWorkOperationUseCase.addAlarm(data) }
      // The status event is sent before resolve, so JavaScript listeners get the new status before
      // the caller's await returns.
      sendUpdatedAlarmStatus()
      promise.resolve(reactUserAlarmMapper.toMap(userAlarm))
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun checkAlarmPermission(promise: Promise) {
    promise.resolve(alarmPermission.isGranted())
  }

  @ReactMethod
  @Suppress("unused")
  fun checkHuaweiPermissions(promise: Promise) {
    promise.resolve(
      permissionsManager.getState().toResult()
    )
  }

  @ReactMethod
  @Suppress("unused")
  fun get(alarmId: Int, promise: Promise) {
    mainScope.launch {
      // AlarmId wraps the raw Int, and an alarm that isn't found resolves as null
      // instead of rejecting.
      val alarm = userAlarmListWorkOperationUseCase.getAlarm(
        alarmId = AlarmId(alarmId)
      )
      promise.resolve(
        alarm?.let(reactUserAlarmMapper::toMap)
      )
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun getList(promise: Promise) {
    mainScope.launch {
      // Every stored alarm passes through updateAlarm one after another inside map, and the
      // returned list is built from those results rather than from the stored values.
      val updatedList = userAlarmListWorkOperationUseCase.getAlarms().map { alarm ->
        userAlarmListWorkOperationUseCase.updateAlarm(alarm)
      }
      val hasNextAlarm = userAlarmListWorkOperationUseCase.hasNextAlarm()
      enableOrDisableBootReceiver(hasNextAlarm)
      promise.resolve(reactUserAlarmMapper.toArray(updatedList))
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun getStatus(promise: Promise) {
    mainScope.launch {
      val state = alarmStatusOperationsUseCase.getAlarmStatus()
      val result = reactUserAlarmStatusMapper.statusToMap(state)
      promise.resolve(result)
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun init(promise: Promise) {
    // onStart emits Stopped first, so one sendEvents call runs as soon as collection begins, even
    // before the repository emits anything.
    stateSubscription?.cancel()
    stateSubscription = userAlarmServiceStateUseCase.state()
      .onStart { emit(AlarmEvent.Stopped) }
      .flatMapLatest { state ->
        handleAlarmServiceState(state)
        // The state is handled as a side effect, and flowOf(Unit) only gives flatMapLatest a flow
        // to return.
        return@flatMapLatest flowOf(Unit)
      }
      .collectWith(mainScope)

    // This is launched separately from the state pipeline, so the Promise does not wait for any
    // state emission.
    mainScope.launch {
      promise.resolve(
        mapAlarmStatusToReact()
      )
    }
  }

  override fun getName(): String {
    return "AlarmModule"
  }

  @ReactMethod
  @Suppress("unused")
  fun remove(details: ReadableMap, promise: Promise) {
    // The Promise resolves true after delete returns, whatever delete produced.
    mainScope.launch {
      val alarm = details.let(reactUserAlarmMapper::toAlarm)
      deleteUserAlarmUseCase.delete(alarm)
      sendUpdatedAlarmStatus()
      promise.resolve(true)
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun removeAll(promise: Promise) {
    mainScope.launch {
      deleteUserAlarmUseCase.removeAll()
      sendUpdatedAlarmStatus()
      promise.resolve(true)
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun requestAlarmPermission(promise: Promise) {
    // request is not awaited and the Promise resolves true at once, so checkAlarmPermission must
    // be called afterwards to learn the outcome.
    alarmPermissionRequest.request()
    promise.resolve(true)
  }

  @ReactMethod
  @Suppress("unused")
  @SuppressLint("BatteryLife")
  fun requestHuaweiPermissions(promise: Promise) {
    // The Promise is handed to the resolver first. For SKIP or GRANTED it is cleared with
    // park(null) and answered here with the state's result. For DENIED it stays with the
    // resolver to be answered later. If currentActivity is null, no request is opened.
    batteryOptimizationResolver.park(promise)
    val state = permissionsManager.getState()
    when (state) {
      BatteryOptimizationState.SKIP,
      BatteryOptimizationState.GRANTED,
      -> {
        batteryOptimizationResolver.park(null)
        promise.resolve(state.toResult())
      }
      BatteryOptimizationState.DENIED -> {
        currentActivity?.let(permissionsManager::requestExemption)
      }
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun setAlarmActive(id: Int, isActive: Boolean, promise: Promise) {
    mainScope.launch {
      val alarm = userAlarmListWorkOperationUseCase.setAlarmState(
        alarmId = AlarmId(id),
        isActive = isActive,
      )
      // The status event is sent even when no alarm matched the id.
      sendUpdatedAlarmStatus()

      if (alarm != null) {
        promise.resolve(
          reactUserAlarmMapper.toMap(alarm)
        )
      } else {
        // A missing alarm rejects with code "2001" and message "ALARM_NOT_FOUND", while get
        // resolves null for the same case.
        promise.reject(
          "2001",
          "ALARM_NOT_FOUND",
        )
      }
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun update(details: ReadableMap, promise: Promise) {
    mainScope.launch {
      // This mirrors add: the Promise resolves with the alarm returned by updateAlarm, after the
      // status event has been sent.
      val updatedAlarm = details.let(reactUserAlarmMapper::toAlarm)
        .let { data -> userAlarmListWorkOperationUseCase.updateAlarm(data) }
      sendUpdatedAlarmStatus()
      promise.resolve(reactUserAlarmMapper.toMap(updatedAlarm))
    }
  }
}
