/*
 * Checks RingtonePlayer and CallEndedRegistry against the shadowed vibrator, audio and
 * notification services. One current callId tracks the ring: start replaces it, stop acts only on
 * a matching id, and without a stop the ring ends after a long settle. The registry persists ended
 * ids, keeps only the newest 30 and broadcasts each newly ended id once.
 */
package chat.batiu.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Vibrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingtoneTest {
    private val host = AppHost()
    private val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))

    @After
    fun close() = host.close()

    @Test
    fun ringsUntilItsOwnStopOrTheSafetyTimeout() {
        // A call already marked ended never becomes the ringing call.
        CallEndedRegistry.INSTANCE.markEnded(host.app, "r0")
        RingtonePlayer.start(host.app, "r0", "test")
        host.settle()
        assertNull(RingtonePlayer.currentCallId)
        RingtonePlayer.start(host.app, "r1", "test")
        host.settle()
        assertTrue(vibrator.isVibrating)
        assertNotNull(host.player())
        // A stop for a different id leaves r1 ringing.
        RingtonePlayer.stop("r2", "test")
        host.settle()
        assertEquals("r1", RingtonePlayer.currentCallId)
        // Starting a new call replaces the current one.
        RingtonePlayer.start(host.app, "r3", "test")
        host.settle()
        assertEquals("r3", RingtonePlayer.currentCallId)
        // Without any stop, a long settle lets the safety timeout end both the ring and the
        // vibration.
        host.settle(60)
        assertNull(RingtonePlayer.currentCallId)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun silentRingerAndDoNotDisturbGiveNeitherSoundNorVibration() {
        val audio = host.app.getSystemService(AudioManager::class.java)!!
        val notifications = host.app.getSystemService(NotificationManager::class.java)!!
        // First with a silent ringer, then with a normal ringer under the no-interruptions filter.
        // Each time the call still becomes current, but no player is created and nothing vibrates.
        for ((id, silent) in listOf("m1" to true, "m2" to false)) {
            if (silent) audio.ringerMode = AudioManager.RINGER_MODE_SILENT
            else {
                audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
                notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
            }
            RingtonePlayer.start(host.app, id, "test")
            host.settle()
            assertEquals(id, RingtonePlayer.currentCallId)
            assertFalse(vibrator.isVibrating)
            assertNull(host.player())
        }
    }

    @Test
    fun endedCallsPersistKeepThe30NewestAndBroadcastOnce() {
        val received = mutableListOf<String>()
        host.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent.getStringExtra(CallEndedRegistry.EXTRA_CALL_ID)!!
            }
        }, IntentFilter(CallEndedRegistry.ACTION_CALL_ENDED), Context.RECEIVER_NOT_EXPORTED)
        // 31 distinct ids each broadcast once; marking e31 again sends nothing, so the receiver
        // sees e1 to e31 in order.
        for (i in 1..31) CallEndedRegistry.INSTANCE.markEnded(host.app, "e$i")
        CallEndedRegistry.INSTANCE.markEnded(host.app, "e31")
        host.settle()
        assertEquals((1..31).map { "e$it" }, received)
        // A new process starts with nothing in memory and reads the saved ids.
        for (name in listOf("loaded", "ended")) {
            // Resets the registry's static loaded flag and in-memory set by reflection; these
            // field names must match the registry's.
            val field = CallEndedRegistry::class.java.getDeclaredField(name).apply { isAccessible = true }
            if (name == "loaded") field.setBoolean(null, false) else (field.get(null) as MutableSet<*>).clear()
        }
        // Read back from storage, e1 is gone while e2 to e31 remain: only the 30 newest were kept.
        assertFalse(CallEndedRegistry.INSTANCE.isEnded(host.app, "e1"))
        assertTrue(CallEndedRegistry.INSTANCE.isEnded(host.app, "e2") && CallEndedRegistry.INSTANCE.isEnded(host.app, "e31"))
    }
}
