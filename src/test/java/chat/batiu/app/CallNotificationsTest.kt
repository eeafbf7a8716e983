/*
 * Checks how incoming-call pushes and call_notifications channel calls become notifications,
 * ringing and the ongoing-call foreground service. Each test drives the app through AppHost:
 * pushes are broadcast with the push-receive action and method calls go over the channel.
 * host.settle() then runs the queued work before notifications and RingtonePlayer.currentCallId
 * are read. The host is closed after every test.
 */
package chat.batiu.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallNotificationsTest {
    private val host = AppHost()

    @After
    fun close() = host.close()

    /**
     * Builds the broadcast a push arrives as, restricted to the app's package so only its own
     * receivers get it. Extras are always strings, so a flag such as silent is passed as "true".
     * Settling afterwards lets the receiver's work finish before anything is asserted.
     */
    private fun push(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.packageName)
        for ((k, v) in extras) intent.putExtra(k, v)
        host.app.sendBroadcast(intent)
        host.settle()
    }

    @Test
    fun incomingPushRingsWithFullScreenIntent() {
        // A ringing push gives exactly one notification on the ring channel, with two actions and
        // a full-screen intent, and the player takes its callId as current.
        push("type" to "incoming_call", "callId" to "p1", "callerName" to "Ann")
        val n = host.notifications().single().notification
        assertEquals("batiuchat_calls_ring_v3", n.channelId)
        assertEquals(2, n.actions.size)
        assertNotNull(n.fullScreenIntent)
        assertEquals("p1", RingtonePlayer.currentCallId)
    }

    @Test
    fun quietAndInAppDoNotRing() {
        host.launchMain()
        // quiet and inApp each post a notification but leave the player idle; the callId becomes
        // the notification tag, which is how they are told apart below.
        for ((id, mode) in listOf("q1" to "quiet", "q2" to "inApp")) {
            host.call("batiuchat/call_notifications", "showIncoming", mapOf("callId" to id, "mode" to mode))
            host.settle()
            assertNull(RingtonePlayer.currentCallId)
        }
        val shown = host.notifications().associate { it.tag to it.notification }
        assertEquals("batiuchat_calls_quiet", shown["q1"]!!.channelId)
        assertEquals("batiuchat_calls_in_app", shown["q2"]!!.channelId)
        assertNull(shown["q2"]!!.fullScreenIntent)
    }

    @Test
    fun ongoingCallServiceUpdatesInPlaceAndStops() {
        var starts = 0
        host.onStarted = { starts++ }
        // The first update starts the service; with connectedAt 0 the timer is hidden in the
        // custom content view.
        CallForegroundService.update(host.app, CallNotifications.Ongoing("outgoing", "Bob", "o1", 0, false))
        host.settle()
        assertTrue(CallForegroundService.running)
        var view = host.notifications().single().notification.contentView.apply(host.app, null)
        assertEquals("Bob", view.findViewById<TextView>(R.id.call_title)!!.text)
        assertEquals(View.GONE, view.findViewById<View>(R.id.call_timer)!!.visibility)
        CallForegroundService.update(host.app, CallNotifications.Ongoing("connected", "Bob", "o1", System.currentTimeMillis(), true))
        host.settle()
        // The count stays at 1 because the second update changes the running service's
        // notification in place instead of starting it again.
        assertEquals(1, starts)
        view = host.notifications().single().notification.contentView.apply(host.app, null)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.call_timer)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.call_state)!!.visibility)
        assertEquals(CallStrings.of(host.app).speakerOff, view.findViewById<View>(R.id.call_btn_speaker)!!.contentDescription)
        CallForegroundService.stop(host.app)
        host.settle()
        assertFalse(CallForegroundService.running)
        assertTrue(host.notifications().isEmpty())
    }

    @Test
    fun pushRules() {
        push("type" to "incoming_call", "callId" to "d1")
        // call_ended for d1 records it in the registry and removes its ringing notification.
        push("type" to "call_ended", "callId" to "d1")
        assertTrue(CallEndedRegistry.INSTANCE.isEnded(host.app, "d1"))
        assertTrue(host.notifications().isEmpty())
        // A silent push, a push with no callId and one with an empty callId each show nothing.
        push("type" to "incoming_call", "callId" to "d2", "silent" to "true")
        push("type" to "incoming_call")
        push("type" to "incoming_call", "callId" to "")
        assertTrue(host.notifications().isEmpty())
        push("type" to "incoming_call", "callId" to "d3")
        (host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // After d3's notification is cleared outside the app, the same callId pushed again still
        // shows nothing, so a repeated id is ignored.
        push("type" to "incoming_call", "callId" to "d3")
        assertTrue(host.notifications().isEmpty())
        host.launchMain()
        // Once MainActivity is launched, an incoming push posts no notification.
        push("type" to "incoming_call", "callId" to "d4")
        assertTrue(host.notifications().isEmpty())
    }
}
