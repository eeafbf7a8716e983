/*
 * Checks the proximity channel against Robolectric's sensor and power shadows. start registers a
 * sensor listener and takes a wake lock, and readings reach Dart only when near or far changes.
 * stop removes the listener and releases the lock.
 */
package chat.batiu.app

import android.hardware.SensorManager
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

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val host = AppHost()

    @After
    fun close() = host.close()

    @Test
    fun proximityReportsEachChangeAndHoldsTheWakeLock() {
        val sensors = shadowOf(host.app.getSystemService(SensorManager::class.java))
        // The sensor's range is 8, so a reading of 8 counts as far.
        val sensor = host.proximitySensor(8f)
        host.launchMain()
        assertEquals("success {available=true, headset=false}", host.call("batiuchat/proximity", "start"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // 0 and 1 both count as near, so only the first is reported; the first 8 flips to far and
        // the repeated 8 is dropped; the final 0 is near again. That gives three events: true,
        // false, true.
        for (distance in listOf(0f, 1f, 8f, 8f, 0f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(distance)).build())
        }
        host.settle()
        val event = "batiuchat/proximity proximity {near=%s, headset=false}"
        // Only calls on the proximity channel are compared; other Dart calls in the log are
        // filtered out.
        assertEquals(listOf("true", "false", "true").map { event.format(it) }, host.dartCalls.filter { it.startsWith(ProximityMonitor.CHANNEL) })
        assertEquals("success null", host.call("batiuchat/proximity", "stop"))
        assertTrue(sensors.listeners.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
