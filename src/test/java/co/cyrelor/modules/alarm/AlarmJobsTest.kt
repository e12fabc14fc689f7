package co.cyrelor.modules.alarm

import android.content.ComponentName
import android.content.pm.PackageManager
import co.cyrelor.modules.alarm.service.BootReceiver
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

    @After
    fun tearDown() = WorkRunner.uninstall()

    @Test
    fun job1ManagesAlarms() {
        val added = call { module.add(alarmMap(alarm(1, "07:30", 0b0011111)), it) } as ReadableMap
        call { module.add(alarmMap(alarm(2, "09:00", 0b1100000)), it) }
        assertEquals("Wake up", added.getMap("notificationData")!!.getString("title"))
        assertEquals("Alarm", added.getMap("notificationData")!!.getString("message"))
        assertEquals(listOf(1, 2), armedAlarms().map { it.second.id.value })
        assertEquals(armedAlarms()[0].first, armedAlarms()[0].second.notificationData.timestampInSeconds * 1000L)
        assertEquals("ALARM_CHANGE_EVENT", events.last().first)

        call { module.update(alarmMap(alarm(2, "10:15", 0b1100000, active = false)), it) }
        assertEquals(listOf(1), armedAlarms().map { it.second.id.value })
        assertEquals("10:15", (call { module.get(2, it) } as ReadableMap).getString("wakeup"))

        val list = call { module.getList(it) } as ReadableArray
        assertEquals(2, list.toArrayList().size)
        val boot = ComponentName(app, BootReceiver::class.java)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(boot))

        assertEquals("reject 2001", call { module.setAlarmActive(9, true, it) })
        assertTrue((call { module.setAlarmActive(2, true, it) } as ReadableMap).getBoolean("isActive"))
        assertEquals(listOf(1, 2), armedAlarms().map { it.second.id.value })

        call { module.remove(alarmMap(alarm(1)), it) }
        assertEquals(listOf(2), armedAlarms().map { it.second.id.value })
        assertEquals(true, call { module.removeAll(it) })
        assertEquals(emptyList<Any>(), armedAlarms())
        assertEquals(null, call { module.get(2, it) })
        call { module.getList(it) }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(boot))
    }
}
