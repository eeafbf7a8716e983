/*
 * Checks MainActivity as the Flutter host. It caches its engine while alive, and every named
 * method channel answers. Notification taps are forwarded to Dart on batiuchat/call_actions. The
 * call_notifications, full_screen_intent, call_screen and native_test channels are also tested.
 * Replies are the text host.call returns: "success value", "error code message" or
 * "notImplemented".
 */
package chat.batiu.app

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()

    @After
    fun close() = host.close()

    @Test
    fun launchCachesTheEngineAndEveryChannelAnswers() {
        host.launchMain()
        assertTrue(MainActivity.isResumed())
        // Each channel is called with one method only to show that it is registered; any success
        // reply passes.
        for ((channel, method) in listOf(
            "batiuchat/full_screen_intent" to "canUseFullScreenIntent",
            "batiuchat/call_screen" to "enable",
            "batiuchat/native_test" to "log",
            "batiuchat/call_notifications" to "stopOngoing",
            "batiuchat/browser_downloads" to "getAndroidSdkInt",
            "batiuchat/proximity" to "stop",
            "batiuchat/remote_log" to "drain",
        )) {
            assertTrue(channel, host.call(channel, method).startsWith("success"))
        }
        // isResumed turns false as soon as the activity is paused.
        host.main!!.pause()
        assertFalse(MainActivity.isResumed())
        host.main!!.stop().destroy()
        // Destroying the activity removes its engine from FlutterEngineCache under that id.
        assertNull(FlutterEngineCache.getInstance().get("batiuchat_main_engine"))
    }

    @Test
    fun notificationTapsReachDart() {
        host.launchMain()
        // Sends a new intent to the running activity; booleans go in as Boolean extras, everything
        // else as strings.
        fun tap(vararg extras: Pair<String, Any>) {
            val intent = Intent(host.app, MainActivity::class.java)
            for ((k, v) in extras) if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String)
            host.main!!.newIntent(intent)
        }
        tap("callId" to "c1", "callerName" to "Ann", "autoAccept" to true)
        tap("callId" to "c2", "decline" to true)
        tap("callId" to "c3")
        tap("openCallScreen" to true)
        tap("callId" to "")
        // A tap with a callId becomes one Dart call: accept with autoAccept, decline with decline,
        // otherwise incoming, with missing fields sent as empty strings. openCallScreen carries no
        // arguments, and an empty callId sends nothing, so five taps give four calls.
        assertEquals(
            listOf(
                "batiuchat/call_actions accept {callId=c1, callerId=, callerName=Ann}",
                "batiuchat/call_actions decline {callId=c2, callerId=, callerName=}",
                "batiuchat/call_actions incoming {callId=c3, callerId=, callerName=}",
                "batiuchat/call_actions openCallScreen",
            ),
            host.dartCalls,
        )
    }

    @Test
    fun callNotificationsChannel() {
        host.launchMain()
        val channel = "batiuchat/call_notifications"
        // Quiet mode still posts a notification, tagged with the callId.
        host.call(channel, "showIncoming", mapOf("callId" to "n1", "callerName" to "Ann", "mode" to "quiet"))
        assertEquals("n1", host.notifications().single().tag)
        // updateOngoing starts the foreground service, which is seen as running once the looper
        // has settled.
        host.call(channel, "updateOngoing", mapOf("state" to "connected", "title" to "Ann", "connectedAt" to 1))
        host.settle()
        assertTrue(CallForegroundService.running)
        // markEnded records n1 as ended and removes its incoming notification; only one
        // notification, with a fixed id, is left.
        assertEquals("success null", host.call(channel, "markEnded", mapOf("callId" to "n1")))
        assertTrue(CallEndedRegistry.INSTANCE.isEnded(host.app, "n1"))
        assertEquals(listOf(990101), host.notifications().map { it.id })
        // Without a callId, cancelIncoming replies with error code bad_args.
        assertEquals("error bad_args callId required", host.call(channel, "cancelIncoming"))
        assertEquals("notImplemented", host.call(channel, "other"))
    }

    @Test
    fun fullScreenIntentPermission() {
        val activity = host.launchMain()
        // Only the shape of the reply is checked; true and false both pass.
        assertTrue(host.call("batiuchat/full_screen_intent", "canUseFullScreenIntent").matches(Regex("success (true|false)")))
        assertEquals("success true", host.call("batiuchat/full_screen_intent", "openFullScreenIntentSettings"))
        // The settings screen for full-screen intents is started for this app alone, through a
        // package: uri.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
        assertEquals("package:chat.batiu.app", started.dataString)
    }

    @Test
    fun callScreenFlags() {
        val activity = host.launchMain()
        // Other window flags are masked out, so only these two are compared: set by enable,
        // cleared by disable.
        val flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        host.call("batiuchat/call_screen", "enable")
        assertEquals(flags, activity.window.attributes.flags and flags)
        host.call("batiuchat/call_screen", "disable")
        assertEquals(0, activity.window.attributes.flags and flags)
    }

    @Test
    fun nativeTestLogsAndCrashes() {
        host.launchMain()
        host.call("batiuchat/native_test", "log", mapOf("message" to "hi"))
        // The log method writes at warn level under tag BatiuCall, and remote_log drain returns
        // it.
        assertTrue(host.call("batiuchat/remote_log", "drain").contains("\"level\":\"warn\",\"tag\":\"BatiuCall\",\"message\":\"hi\""))
        // crash replies success first; the exception is thrown later, once the main looper runs
        // the queued work.
        assertEquals("success null", host.call("batiuchat/native_test", "crash"))
        assertThrows(RuntimeException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
    }
}
