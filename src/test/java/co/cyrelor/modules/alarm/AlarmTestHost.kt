/*
 * Base class for the alarm tests. It takes the app, its AppModule, the React context and
 * AlarmModule from the running MainApplication, and sets shadows so exact alarms are allowed and
 * every MediaPlayer source has media info. It also installs WorkRunner and records every JS event.
 * call, await, idle and runWork pump the main looper while other threads run, armedAlarms reads
 * back what was scheduled, and alarm, alarmMap and alarmIntent build inputs. Subclasses uninstall
 * WorkRunner themselves, as both alarm tests do in @After.
 */
package co.cyrelor.modules.alarm

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import app.di.AppModule
import co.cyrelor.MainApplication
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.alarm.domain.model.AlarmId
import co.cyrelor.alarm.domain.model.NotificationData
import co.cyrelor.alarm.domain.model.NotificationId
import co.cyrelor.alarm.domain.model.Repeats
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import host.runner.WorkRunner
import locator.ServiceLocator
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

/** The app as MainApplication builds it, with the host facts the alarm jobs need. */
open class AlarmTestHost {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val appModule: AppModule = ServiceLocator.from(app).get(AppModule::class)
    /**
     * The !! fails construction if the React context has not been created.
     */
    val reactContext = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    val module = app.reactNativeHost.reactInstanceManager.getNativeModule("AlarmModule") as AlarmModule
    val events = mutableListOf<Pair<String, Any?>>()
    val alarmManager: AlarmManager = app.getSystemService(AlarmManager::class.java)!!

    init {
        // Exact alarms are allowed by default; AlarmRulesTest.errors turns this off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Every media source reports 60_000 ms of duration with no preparation delay.
        // AlarmRulesTest.errors swaps in a provider that throws.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        WorkRunner.install(app)
        // Collects (name, data) for each JS event and never trims itself; tests clear it when they
        // need a fresh count.
        reactContext.addJSEventListener { name, data -> events += name to data }
    }

    /** Calls a module method with a promise and returns what it settled with ("reject code" for a rejection). */
    fun call(method: (PromiseImpl) -> Unit): Any? {
        // UNSET and NULL are sentinels compared by identity. They tell "not settled yet" apart
        // from "resolved with null", and NULL is turned back into null before returning.
        var result: Any? = UNSET
        // A rejection becomes "reject " plus the code from the first argument's map, for example
        // "reject 2001".
        method(PromiseImpl({ result = it[0] ?: NULL }, { result = "reject " + (it[0] as ReadableMap).getString("code") }))
        // Fails with "timed out" if the promise never settles.
        return await { result.takeIf { it !== UNSET } }.let { if (it === NULL) null else it }
    }

    /** Runs the main looper until block gives a value (other threads run meanwhile). */
    fun <T> await(block: () -> T?): T {
        // 1000 rounds with 5 ms sleeps give roughly five seconds plus looper time before timing
        // out.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            block()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    fun idle() {
        // Twenty idle-and-sleep rounds give background threads time to post back to the main
        // looper. The final idle runs their last posts. It waits for no condition.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Idles after the run so that results the work posts to the main thread are in place before
     * assertions.
     */
    fun runWork(): List<String> = WorkRunner.run(app).also { idle() }

    /** The alarms AlarmManager holds for UserAlarmReceiver, as the alarms in their intents. */
    fun armedAlarms(): List<Pair<Long, Alarm>> = shadowOf(alarmManager).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className?.endsWith("UserAlarmReceiver") == true }
        .map { it.triggerAtMs to shadowOf(it.operation).savedIntent.getParcelableExtra<Alarm>("KEY_ALARM")!! }
        .sortedBy { it.second.id.value }

    /**
     * By default all seven repeat bits are set, the alarm is active, bedtime is "23:00", and the
     * notification id equals the alarm id.
     */
    fun alarm(id: Int, wakeup: String = "07:30", repeats: Int = 0b1111111, active: Boolean = true) =
        Alarm(AlarmId(id), wakeup, "23:00", Repeats(repeats), active, NotificationData(NotificationId(id), "Wake up", "Good morning"))

    /**
     * The map always sends title "Wake up" and an empty message, not the alarm's own "Good
     * morning".
     */
    fun alarmMap(alarm: Alarm): ReadableMap = WritableNativeMap().apply {
        putInt("id", alarm.id.value)
        putString("wakeup", alarm.wakeup)
        putString("bedtime", alarm.bedtime)
        putInt("repeats", alarm.repeats.bitmask)
        putBoolean("isActive", alarm.isActive)
        putMap("notificationData", WritableNativeMap().apply {
            putInt("id", alarm.notificationData.id.value)
            putString("title", "Wake up")
            putString("message", "")
        })
    }

    /**
     * action names the target component class; the alarm travels as the KEY_ALARM extra.
     */
    fun alarmIntent(action: Class<*>, alarm: Alarm) = Intent(app, action).putExtra("KEY_ALARM", alarm)

    private companion object {
        val UNSET = Any()
        val NULL = Any()
    }
}
