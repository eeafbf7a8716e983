package chat.batiu.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActionTest {
    private val host = AppHost()
    private val started = mutableListOf<String>()

    init {
        host.onStarted = { started += it.split(" ")[1] }
    }

    @After
    fun close() = host.close()

    private fun tap(action: String, callId: String) {
        started.clear()
        host.app.startActivity(
            Intent(host.app, CallActionActivity::class.java).setAction(action)
                .putExtra("callId", callId).putExtra("callerName", "Ann").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        host.settle()
    }

    @Test
    fun showIncomingOpensTheLockScreenCallOnlyWhenLocked() {
        val keyguard = shadowOf(host.app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        tap(CallActionActivity.ACTION_SHOW_INCOMING, "s1")
        assertEquals(listOf(".CallActionActivity", ".IncomingCallActivity"), started)
        keyguard.setKeyguardLocked(false)
        tap(CallActionActivity.ACTION_SHOW_INCOMING, "s1")
        assertEquals(listOf(".CallActionActivity", ".MainActivity"), started)
        CallNotifications.showIncoming(host.app, CallNotifications.Incoming("s2", "", "Ann", null, false), "quiet")
        CallEndedRegistry.INSTANCE.markEnded(host.app, "s2")
        tap(CallActionActivity.ACTION_SHOW_INCOMING, "s2")
        assertEquals(listOf(".CallActionActivity"), started)
        assertTrue(host.notifications().isEmpty())
    }

    @Test
    fun declineGoesToRunningDartOrOpensMainActivity() {
        tap(CallActionActivity.ACTION_DECLINE, "x1")
        assertEquals(listOf(".CallActionActivity", ".MainActivity"), started)
        tap(CallActionActivity.ACTION_DECLINE, "x2")
        assertEquals(listOf(".CallActionActivity"), started)
        assertEquals(listOf("x1", "x2").map { "batiuchat/call_actions decline {callId=$it, callerId=, callerName=Ann}" }, host.dartCalls)
    }

    @Test
    fun lockScreenCallButtonsAndEnd() {
        fun open(callId: String) = Robolectric.buildActivity(
            IncomingCallActivity::class.java,
            Intent().putExtra("callId", callId).putExtra("callerName", "Ann"),
        ).setup().get()
        fun button(activity: Activity, text: String): Button {
            val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().first { it.text == text }
        }
        val first = open("i1")
        button(first, CallStrings.of(host.app).accept).performClick()
        val intent = shadowOf(first).nextStartedActivity
        assertEquals(CallActionActivity.ACTION_ACCEPT to "i1", intent.action to intent.getStringExtra("callId"))
        assertTrue(first.isFinishing)
        val second = open("i2")
        assertFalse(second.isFinishing)
        CallEndedRegistry.INSTANCE.markEnded(host.app, "i2")
        host.settle()
        assertTrue(second.isFinishing)
        assertTrue(open("i2").isFinishing)
    }

    @Test
    fun hangUpGoesToDartOrStopsTheService() {
        host.launchMain()
        host.app.sendBroadcast(Intent(host.app, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_HANG_UP))
        host.settle()
        assertEquals(listOf("batiuchat/call_actions hangUp"), host.dartCalls)
        host.main!!.pause().stop().destroy()
        CallForegroundService.update(host.app, CallNotifications.Ongoing("connected", "Bob", "h1", 1, false))
        host.settle()
        assertTrue(CallForegroundService.running)
        host.app.sendBroadcast(Intent(host.app, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_HANG_UP))
        host.settle()
        assertFalse(CallForegroundService.running)
        assertTrue(host.notifications().isEmpty())
    }
}
