/*
 * Rule-level alarm tests. They cover how UserAlarmStateTimestampUseCase picks the next fire time,
 * how analytics JSON is decoded by event type, an on-time alarm after a clock change, the failure
 * paths, and the Huawei battery-optimisation promise. The timestamp test changes the default time
 * zone and feeds the use case a fake repository whose last alarm it controls. tearDown restores
 * the zone and uninstalls WorkRunner after every test.
 */
package co.cyrelor.modules.alarm

import alarm.AlarmEvent
import alarm.analytics.AlarmAnalyticsEvent
import alarm.analytics.AlarmAnalyticsStopEventActionType
import alarm.domain.AlarmRepository
import alarm.domain.UserAlarmStateTimestampUseCase
import android.os.PowerManager
import app.dispatch.DispatcherProvider
import app.json.JsonConfig
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.alarm.service.UserAlarmReceiver
import host.runner.WorkRunner
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import locator.ServiceLocator
import melribex.ChangeKind
import melribex.ItemController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlarmRulesTest : AlarmTestHost() {

    /**
     * Captured when the instance is built, before any test changes the zone.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun tearDown() {
        WorkRunner.uninstall()
        TimeZone.setDefault(defaultZone)
    }

    @Test
    fun nextFireTimeFollowsTheRepeatMaskTheClockAndTheLastAlarm() {
        // A zone where it is now about noon, so that the cases below stay on today's date.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Picks an offset that makes local time about noon; for example, UTC hour 20 gives 12 − 20
        // = −8, so the zone is "GMT-08:00". %+03d always prints a sign and two digits (3 gives
        // "+03"). Offsets stay between −11 and +12.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + String.format("%+03d:00", 12 - utcHour)))
        // Local epoch seconds at hour:00:00, daysAhead days from today.
        fun at(daysAhead: Int, hour: Int) = (Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, daysAhead); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis / 1000).toInt()
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 maps Monday (2) to bit
        // 0, Saturday (7) to bit 5 and Sunday (1) to bit 6.
        fun bit(daysAhead: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysAhead) }
            .get(Calendar.DAY_OF_WEEK).let { 1 shl ((it + 5) % 7) }
        var last: Alarm? = null
        // fetchAlarm returns last, so the previously fired alarm can be changed between calls;
        // saveAlarm discards its value.
        val useCase = UserAlarmStateTimestampUseCase(DispatcherProvider.DefaultDispatcherProvider(), object : AlarmRepository {
            override suspend fun saveAlarm(value: Alarm) {}
            override suspend fun fetchAlarm() = last
        })
        fun next(wakeup: String, mask: Int) =
            runBlocking { useCase.calculateAlarmTimestamp(alarm(1, wakeup, mask)) }.notificationData.timestampInSeconds
        // An empty mask has no next occurrence and gives timestamp 0.
        assertEquals(0, next("15:00", 0))
        // 15:00 is still ahead of the current time (about noon), so today is chosen.
        assertEquals(at(0, 15), next("15:00", bit(0)))
        // 09:00 has passed today and only today's bit is set, so the next fire is seven days
        // ahead.
        assertEquals(at(7, 9), next("09:00", bit(0)))
        // With tomorrow's bit also set, tomorrow at 09:00 wins.
        assertEquals(at(1, 9), next("09:00", bit(0) or bit(1)))
        // The earliest set day wins: 3 days ahead rather than 5.
        assertEquals(at(3, 15), next("15:00", bit(3) or bit(5)))
        // The last alarm already fired at today's 15:00, so today is skipped and the next fire
        // falls a week later.
        last = alarm(1).let { it.copy(notificationData = it.notificationData.copy(timestampInSeconds = at(0, 15))) }
        assertEquals(at(7, 15), next("15:00", bit(0)))
    }

    @Test
    fun analyticsEventsDecodeByTheirTypeAndRejectUnknownParams() {
        // The params class is chosen by eventType; here a stopped event carries its action.
        val json = """{"eventType":"ALARM_STOPPED_EVENT","params":{"action":"APPLICATION_KILLED","manualClientTime":"t"}}"""
        assertEquals(AlarmAnalyticsStopEventActionType.APPLICATION_KILLED,
            (JsonConfig.json.decodeFromString<AlarmAnalyticsEvent>(json).params as alarm.analytics.AlarmAnalyticsEventParams.AlarmStoppedAnalyticsEventParams).action)
        // Renaming the key leaves params with an unknown key and without action, and decoding must
        // fail.
        assertTrue(runCatching { JsonConfig.json.decodeFromString<AlarmAnalyticsEvent>(json.replace("action", "other")) }.isFailure)
    }

    @Test
    fun afterAClockChangeAnOnTimeAlarmStillRings() {
        val itemController = ServiceLocator.from(app).get(ItemController::class)
        // Marks a clock change. An alarm whose timestamp is the current second is not late, so it
        // must still ring, and the flag goes back to NONE.
        runBlocking { itemController.update(ChangeKind.CHANGED) }
        val onTime = alarm(2).let { it.copy(notificationData = it.notificationData.copy(timestampInSeconds = (System.currentTimeMillis() / 1000).toInt())) }
        app.sendBroadcast(alarmIntent(UserAlarmReceiver::class.java, onTime))
        idle()
        assertEquals(ChangeKind.NONE, itemController.currentItem())
        assertEquals(onTime, runBlocking { appModule.createLastAlarmRepository().fetchAlarm() })
        assertEquals(listOf("StartAlarmWorker SUCCEEDED attempt 1"), runWork())
    }

    @Test
    fun errors() {
        // Without the exact-alarm permission, and without repeat days, nothing is armed.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // The check reports the denied permission, and alarm 1, added while it is denied, is not
        // armed.
        assertEquals(false, call { module.checkAlarmPermission(it) })
        call { module.add(alarmMap(alarm(1)), it) }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // With permission granted, an alarm with no repeat days is still not armed (its timestamp
        // is 0, see the rule above).
        call { module.add(alarmMap(alarm(2, repeats = 0)), it) }
        assertEquals(emptyList<Any>(), armedAlarms())

        // Notifications turned off: a due alarm is dropped.
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        // With notifications off, the due alarm is not saved as the last alarm.
        app.sendBroadcast(alarmIntent(UserAlarmReceiver::class.java, alarm(1)))
        idle()
        assertNull(runBlocking { appModule.createLastAlarmRepository().fetchAlarm() })
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(true)

        // The sound fails: the work still succeeds, but the alarm is not working and nothing is posted.
        ShadowMediaPlayer.setMediaInfoProvider { throw IOException("no sound") }
        app.sendBroadcast(alarmIntent(UserAlarmReceiver::class.java, alarm(1)))
        idle()
        // Even though the work succeeds, the state stays Idle, no started event is stored, and no
        // notification is posted.
        assertEquals(listOf("StartAlarmWorker SUCCEEDED attempt 1"), runWork())
        assertEquals(AlarmEvent.Idle, appModule.createAlarmStateUseCase().getState())
        assertEquals(emptyList<AlarmAnalyticsEvent>(), runBlocking { appModule.createAnalyticsEventRepository().loadTracks() })
        assertEquals(0, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).size())
    }

    @Test
    fun batteryOptimisationOnHuaweiAnswersTheParkedPromiseOnReturn() {
        // On a HUAWEI build the check is no longer skipped, and it reports "denied" while battery
        // optimisation applies.
        ShadowBuild.setManufacturer("HUAWEI")
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        assertEquals("denied", call { module.checkHuaweiPermissions(it) })
        val activity = org.robolectric.Robolectric.buildActivity(co.cyrelor.MainActivity::class.java).setup()
        var answer: Any? = null
        // The resolve callback keeps the first argument. The request opens the
        // battery-optimisation settings and leaves the promise unsettled (answer stays null).
        module.requestHuaweiPermissions(com.facebook.react.bridge.PromiseImpl({ answer = it[0] }, null))
        idle()
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity.get()).nextStartedActivity.action)
        assertNull(answer)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the exemption is granted, resuming the activity re-checks and resolves the parked
        // promise with "granted". A second request then resolves at once.
        activity.pause().resume()
        idle()
        assertEquals("granted", answer)
        assertEquals("granted", call { module.requestHuaweiPermissions(it) })
    }
}
