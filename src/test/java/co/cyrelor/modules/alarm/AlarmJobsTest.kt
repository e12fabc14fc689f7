/*
 * End-to-end tests of the alarm feature, driven through AlarmModule the way the app's JS calls it.
 * They cover managing alarms, status and analytics, permissions, ringing and stopping from the
 * alarm screen, the AlarmService, rearming on boot and clock change, and dismissing the
 * notification. An alarm is armed in the shadow AlarmManager and fired by broadcasting its
 * UserAlarmReceiver intent by hand. Queued work runs through runWork, and results are read back
 * from armedAlarms, the shadow NotificationManager, the player state, the AppModule's MediaPlayer
 * and the stored analytics tracks. The host helpers pump the main looper, so each step's
 * background work settles before the next assertion.
 */
package co.cyrelor.modules.alarm

import alarm.AlarmEvent
import alarm.analytics.AlarmAnalyticsEventType
import alarm.analytics.AlarmAnalyticsEventParams.AlarmStoppedAnalyticsEventParams
import alarm.analytics.AlarmAnalyticsStopEventActionType
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import app.alarm2.SnoozeReceiver
import app.player.PlayerModule
import co.cyrelor.MainActivity
import co.cyrelor.R
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.alarm.service.AlarmService
import co.cyrelor.modules.player.PlayerHarness
import co.cyrelor.modules.alarm.service.BootReceiver
import co.cyrelor.modules.alarm.service.TimeChangedReceiver
import co.cyrelor.modules.alarm.service.UserAlarmReceiver
import alarm.presentation.AlarmScreenFragment
import kotlinx.coroutines.runBlocking
import locator.ServiceLocator
import melribex.ChangeKind
import melribex.ItemController
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import host.runner.WorkRunner

@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest : AlarmTestHost() {

    /**
     * AlarmTestHost installs WorkRunner in its init for every test instance. Uninstalling it here
     * keeps one test's runner from carrying over into the next.
     */
    @After
    fun tearDown() = WorkRunner.uninstall()

    @Test
    fun job1ManagesAlarms() {
        // alarmMap sends an empty message, yet the stored notification data is expected to carry
        // "Alarm". The module fills in the message itself.
        val added = call { module.add(alarmMap(alarm(1, "07:30", 0b0011111)), it) } as ReadableMap
        call { module.add(alarmMap(alarm(2, "09:00", 0b1100000)), it) }
        assertEquals("Wake up", added.getMap("notificationData")!!.getString("title"))
        assertEquals("Alarm", added.getMap("notificationData")!!.getString("message"))
        // Both alarms are active, so both are armed. armedAlarms sorts them by id.
        assertEquals(listOf(1, 2), armedAlarms().map { it.second.id.value })
        // AlarmManager's trigger time is the alarm's timestampInSeconds in milliseconds; for
        // example, 100 s is armed at 100_000 ms.
        assertEquals(armedAlarms()[0].first, armedAlarms()[0].second.notificationData.timestampInSeconds * 1000L)
        assertEquals("ALARM_CHANGE_EVENT", events.last().first)

        // Setting the alarm inactive removes its entry from AlarmManager. get still returns the
        // alarm with its new wakeup time.
        call { module.update(alarmMap(alarm(2, "10:15", 0b1100000, active = false)), it) }
        assertEquals(listOf(1), armedAlarms().map { it.second.id.value })
        assertEquals("10:15", (call { module.get(2, it) } as ReadableMap).getString("wakeup"))

        val list = call { module.getList(it) } as ReadableArray
        assertEquals(2, list.toArrayList().size)
        val boot = ComponentName(app, BootReceiver::class.java)
        // BootReceiver is expected to be enabled while alarms exist. After removeAll and another
        // getList, it is disabled (checked at the end of this test).
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(boot))

        // Unknown id 9 is expected to reject with code 2001; call renders a rejection as "reject
        // <code>".
        assertEquals("reject 2001", call { module.setAlarmActive(9, true, it) })
        // setAlarmActive resolves with the alarm map. Re-activating alarm 2 arms it again next to
        // alarm 1.
        assertTrue((call { module.setAlarmActive(2, true, it) } as ReadableMap).getBoolean("isActive"))
        assertEquals(listOf(1, 2), armedAlarms().map { it.second.id.value })

        call { module.remove(alarmMap(alarm(1)), it) }
        assertEquals(listOf(2), armedAlarms().map { it.second.id.value })
        // removeAll resolves true. Afterwards get(2) resolves with null, which call passes back as
        // null.
        assertEquals(true, call { module.removeAll(it) })
        assertEquals(emptyList<Any>(), armedAlarms())
        assertEquals(null, call { module.get(2, it) })
        call { module.getList(it) }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(boot))
    }

    /**
     * These fields are initialised after AlarmTestHost's init, since a superclass's init runs
     * first. So WorkRunner and the shadows are already set up.
     */
    private val player = ServiceLocator.from(app).get(PlayerModule::class).player
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * Read reflectively from AppModule's private field "mediaPlayer". Its isPlaying tells whether
     * the alarm sound is on.
     */
    private val mediaPlayer = AppModuleField("mediaPlayer") as MediaPlayer

    private fun AppModuleField(name: String) =
        appModule.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(appModule)

    /**
     * Blocks on loading the analytics events kept locally. Events sent to JS in a batch no longer
     * appear here (see job2).
     */
    private fun tracks() = runBlocking { appModule.createAnalyticsEventRepository().loadTracks() }

    /** Adds an alarm and lets AlarmManager fire it, as at its time; gives the armed alarm. */
    private fun ring(): Alarm {
        // Alarm 1 uses the default mask with every day set, so it is always armed.
        call { module.add(alarmMap(alarm(1, "06:45")), it) }
        val armed = armedAlarms().single().second
        // The receiver's intent is broadcast directly instead of advancing the clock to the
        // trigger time. Exactly one StartAlarmWorker run must then succeed on its first attempt.
        app.sendBroadcast(alarmIntent(UserAlarmReceiver::class.java, armed))
        idle()
        assertEquals(listOf("StartAlarmWorker SUCCEEDED attempt 1"), runWork())
        return armed
    }

    @Test
    fun job2StatusAndAnalytics() {
        // With no alarms added, the status is expected to be "off".
        assertEquals("off", (call { module.getStatus(it) } as ReadableMap).getString("status"))
        call { module.add(alarmMap(alarm(4, "08:00")), it) }
        val pending = call { module.getStatus(it) } as ReadableMap
        assertEquals(listOf("pending", 4), listOf(pending.getString("status"), pending.getInt("alarmId")))
        // alarmDate is in seconds: the trigger time in milliseconds divided by 1000.
        assertEquals(armedAlarms().single().first / 1000, pending.getInt("alarmDate").toLong())
        // Puts the state into Working straight through the use case, without ringing.
        runBlocking { appModule.createAlarmStateUseCase().execute(AlarmEvent.Working(alarm(4))) }
        assertEquals("active", (call { module.getStatus(it) } as ReadableMap).getString("status"))

        runBlocking {
            // A started event is stored and the state returns to Idle. The next init is expected
            // to report "pending", emit an open-affirmation event, and flush the stored event as a
            // batch, which empties the tracks.
            appModule.createSaveAnalyticsEventsUseCase().execute(appModule.createAnalyticsEventFactory().createStartedEvent("08:00"))
            appModule.createAlarmStateUseCase().execute(AlarmEvent.Idle)
        }
        // Clears events so that only what init emits is counted.
        events.clear()
        assertEquals("pending", (call { module.init(it) } as ReadableMap).getString("status"))
        idle()
        assertEquals(setOf("ALARM_OPEN_AFFIRMATION_EVENT", "BATCH_ANALYTICS_EVENT"), events.map { it.first }.toSet())
        val batch = (events.first { it.first == "BATCH_ANALYTICS_EVENT" }.second as ReadableArray).toArrayList()
        assertEquals("ALARM_STARTED_EVENT", (batch.single() as Map<*, *>)["type"])
        assertEquals(emptyList<Any>(), tracks())

        // init runs a second time, then the state goes through Working and back to Idle. Exactly
        // one open-affirmation event must follow, so a second init must not duplicate the
        // reaction.
        call { module.init(it) } // init again: the state is still handled once
        runBlocking { appModule.createAlarmStateUseCase().execute(AlarmEvent.Working(alarm(4))) }
        idle()
        events.clear()
        runBlocking { appModule.createAlarmStateUseCase().execute(AlarmEvent.Idle) }
        idle()
        assertEquals(1, events.count { it.first == "ALARM_OPEN_AFFIRMATION_EVENT" })
    }

    @Test
    fun job3Permissions() {
        // The host allows exact alarms, so the check is true. The request still opens the
        // exact-alarm settings screen and resolves true.
        assertEquals(true, call { module.checkAlarmPermission(it) })
        assertEquals(true, call { module.requestAlarmPermission(it) })
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        // On this non-Huawei build the Huawei check resolves "skip"; AlarmRulesTest covers the
        // Huawei case.
        assertEquals("skip", call { module.checkHuaweiPermissions(it) })
    }

    @Test
    fun job4RingingAndJob5AlarmScreenStops() {
        val armed = ring()
        // When it rings, the fired alarm is saved as the last alarm, the player flags an active
        // alarm, and the MediaPlayer plays with audio focus requested for alarm usage.
        assertEquals(armed, runBlocking { appModule.createLastAlarmRepository().fetchAlarm() })
        assertTrue(player.playerState.isAlarmActive)
        assertTrue(mediaPlayer.isPlaying)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(app.getSystemService(android.media.AudioManager::class.java)).lastAudioFocusRequest.audioFocusRequest.audioAttributes.usage)
        assertEquals(AlarmEvent.Working(armed), appModule.createAlarmStateUseCase().getState())
        assertEquals(listOf(AlarmAnalyticsEventType.ALARM_STARTED_EVENT), tracks().map { it.eventType })
        // The notification is posted under the alarm's notification id.
        val posted = shadowOf(notifications).getNotification(armed.notificationData.id.value)
        assertEquals("Wake up", shadowOf(posted).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        // Swiping the notification away goes to SnoozeReceiver, which job8 uses.
        assertEquals(SnoozeReceiver::class.java.name, shadowOf(posted.deleteIntent).savedIntent.component!!.className)

        // Opens MainActivity with the notification's saved content intent, as if the user tapped
        // it; AlarmScreenFragment is expected on screen.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        idle()
        assertNotNull(activity.supportFragmentManager.fragments.singleOrNull { it is AlarmScreenFragment })
        // The button stops the sound at once. StopAlarmWorker then removes the notification and
        // clears the player flag. The state turns Idle asynchronously, hence await.
        assertTrue(activity.findViewById<android.view.View>(R.id.save_button)!!.performClick())
        assertFalse(mediaPlayer.isPlaying)
        assertEquals(listOf("StopAlarmWorker SUCCEEDED attempt 1"), runWork())
        assertNull(shadowOf(notifications).getNotification(armed.notificationData.id.value))
        assertFalse(player.playerState.isAlarmActive)
        await { appModule.createAlarmStateUseCase().getState().takeIf { it == AlarmEvent.Idle } }
        idle()
        // The second field is replaced by an empty string on both sides, so only the PRESS_BUTTON
        // action is compared.
        assertEquals(AlarmStoppedAnalyticsEventParams(AlarmAnalyticsStopEventActionType.PRESS_BUTTON, ""), tracks().last().params.let { AlarmStoppedAnalyticsEventParams((it as AlarmStoppedAnalyticsEventParams).action, "") })
        // After stopping, the repeating alarm is rearmed at a later timestamp, and the alarm
        // screen fragment is removed.
        assertTrue(armedAlarms().single().second.notificationData.timestampInSeconds > armed.notificationData.timestampInSeconds)
        assertEquals(emptyList<Any>(), activity.supportFragmentManager.fragments.filterIsInstance<AlarmScreenFragment>())
    }

    @Test
    fun job6AlarmServiceBelowS() {
        // Track "a" is already playing so that the test can check the alarm pauses it and restores
        // it afterwards.
        val music = PlayerHarness().apply { init(); play("a") }
        val alarm = alarm(6)
        val controller = Robolectric.buildService(AlarmService::class.java, alarmIntent(AlarmService::class.java, alarm)).create().startCommand(0, 1)
        idle()
        music.pass(500)
        assertFalse(music.player.activePlayer.isPlaying)
        // The service runs in the foreground with the alarm's notification id and plays the alarm
        // sound.
        assertEquals(alarm.notificationData.id.value, shadowOf(controller.get()).lastForegroundNotificationId)
        assertTrue(mediaPlayer.isPlaying)
        assertEquals(AlarmEvent.Working(alarm), appModule.createAlarmStateUseCase().getState())
        // Removing the task is treated as the app being killed. The service stops itself and
        // stores a stop event with action APPLICATION_KILLED.
        controller.get().onTaskRemoved(Intent())
        idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        await { tracks().lastOrNull()?.params as? AlarmStoppedAnalyticsEventParams }.also {
            assertEquals(AlarmAnalyticsStopEventActionType.APPLICATION_KILLED, it.action)
        }
        controller.destroy()
        music.pass(3500)
        assertTrue(music.player.activePlayer.isPlaying) // the music playing before the alarm plays again

        // Without a KEY_ALARM extra, the service is expected to stop itself straight away.
        val empty = Robolectric.buildService(AlarmService::class.java, Intent()).create().startCommand(0, 1).get()
        assertTrue(shadowOf(empty).isStoppedBySelf)
    }

    @Test
    fun job7RearmsOnBootAndClockChange() {
        call { module.add(alarmMap(alarm(7, "05:10")), it) }
        // getList follows add, as in job1, where BootReceiver is seen enabled afterwards.
        call { module.getList(it) }
        // Cancels every scheduled alarm, so any alarm seen later was rearmed by the receivers.
        // toList copies the list first, because cancel changes the shadow's list.
        shadowOf(alarmManager).scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { armedAlarms().singleOrNull() }

        shadowOf(alarmManager).scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation!!) }
        // A time zone change rearms the alarm and records ChangeKind.CHANGED.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        val rearmed = await { armedAlarms().singleOrNull() }.second
        val itemController = ServiceLocator.from(app).get(ItemController::class)
        assertEquals(ChangeKind.CHANGED, itemController.currentItem())
        // An alarm whose timestamp is 61 s in the past, fired after a clock change, is dropped.
        // Nothing is saved as the last alarm, no work is queued, and the flag is reset to NONE. An
        // on-time alarm still rings (see AlarmRulesTest).
        val late = rearmed.copy(notificationData = rearmed.notificationData.copy(timestampInSeconds = (System.currentTimeMillis() / 1000 - 61).toInt()))
        app.sendBroadcast(alarmIntent(UserAlarmReceiver::class.java, late))
        idle()
        assertEquals(ChangeKind.NONE, itemController.currentItem())
        assertNull(runBlocking { appModule.createLastAlarmRepository().fetchAlarm() })
        assertEquals(emptyList<String>(), runWork())
    }

    @Test
    fun job8DismissingTheNotificationStopsTheAlarm() {
        val armed = ring()
        val posted = shadowOf(notifications).getNotification(armed.notificationData.id.value)
        // the alarm screen is open but stopped (screen off) when the notification is swiped away
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup()
        idle()
        // The screen is paused and stopped before the swipe, so the stop path must work without a
        // resumed activity.
        screen.pause().stop()
        // Dismissing the notification (its deleteIntent target) must stop the alarm just as the
        // button does. That means sound off, StopAlarmWorker run, state Idle, a stopped event
        // tracked, the alarm rearmed later and the fragment removed.
        app.sendBroadcast(alarmIntent(SnoozeReceiver::class.java, armed))
        idle()
        assertFalse(mediaPlayer.isPlaying)
        assertEquals(listOf("StopAlarmWorker SUCCEEDED attempt 1"), runWork())
        assertFalse(player.playerState.isAlarmActive)
        await { appModule.createAlarmStateUseCase().getState().takeIf { it == AlarmEvent.Idle } }
        idle()
        assertEquals(AlarmAnalyticsEventType.ALARM_STOPPED_EVENT, tracks().last().eventType)
        assertTrue(armedAlarms().single().second.notificationData.timestampInSeconds > armed.notificationData.timestampInSeconds)
        assertEquals(emptyList<Any>(), screen.get().supportFragmentManager.fragments.filterIsInstance<AlarmScreenFragment>())
    }
}
