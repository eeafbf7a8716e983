package chat.batiu.app

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val host = AppHost()

    @After
    fun close() = host.close()

    @Test
    fun proximityReportsEachChangeAndHoldsTheWakeLock() {
        val sensors = shadowOf(host.app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(sensor).setMaximumRange(8f)
        sensors.addSensor(sensor)
        shadowOf(host.app.getSystemService(PowerManager::class.java))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        host.launchMain()
        assertEquals("success {available=true, headset=false}", host.call("batiuchat/proximity", "start"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        for (distance in listOf(0f, 1f, 8f, 8f, 0f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(distance)).build())
        }
        host.settle()
        val event = "batiuchat/proximity proximity {near=%s, headset=false}"
        assertEquals(listOf("true", "false", "true").map { event.format(it) }, host.dartCalls.filter { it.startsWith(ProximityMonitor.CHANNEL) })
        assertEquals("success null", host.call("batiuchat/proximity", "stop"))
        assertTrue(sensors.listeners.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
