package chat.batiu.app

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.PowerManager
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/**
 * Test helper that plays the host and the Dart side: it launches MainActivity from the manifest,
 * answers the calls native code makes to Dart, calls platform channels as Dart does, and delivers
 * the activities and services that the app starts, as Android would.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    val dartCalls = mutableListOf<String>()
    var onDartCall: (String) -> Unit = {}
    var onStarted: (String) -> Unit = {}
    var main: ActivityController<MainActivity>? = null
    val activities = mutableListOf<Activity>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    init {
        // The device plays any media it is given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        Robolectric.setupContentProvider(MediaStoreHost::class.java, "media")
    }

    fun launchMain(launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        main = controller
        // The audio thread reports the outputs present at start before Dart listens.
        shadowOf(AudioOutputsMonitor.INSTANCE.handler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
        val messenger = messenger()
        for (channel in listOf("batiuchat/call_actions", "batiuchat/proximity", AudioOutputsMonitor.CHANNEL)) {
            messenger.setDartHandler(channel) { call, result ->
                val line = "$channel ${call.method} ${call.arguments ?: ""}".trim()
                dartCalls += line
                onDartCall(line)
                result.success(null)
            }
        }
        return controller.get()
    }

    /** Gives the phone a proximity sensor of this range, with the proximity wake lock supported. */
    fun proximitySensor(range: Float): Sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also {
        shadowOf(it).setMaximumRange(range)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(it)
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    }

    /** Installs another app's activity that handles filter in the default category. */
    fun installActivity(activity: ComponentName, filter: IntentFilter) {
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(activity, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    fun messenger() = FlutterEngineCache.getInstance().get("batiuchat_main_engine")!!.dartExecutor.binaryMessenger

    /** Calls a platform channel as Dart does; the reply as text. */
    fun call(channel: String, method: String, args: Any? = null): String {
        var reply = "no reply"
        messenger().invokePlatform(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code $message" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /** Lets the main looper run, then delivers what the app started, until nothing is left. */
    fun settle(seconds: Long = 2) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            deliver()
        }
    }

    private fun deliver() {
        while (true) {
            val activity = shadowOf(app).nextStartedActivity
            val service = shadowOf(app).nextStartedService
            val stopped = shadowOf(app).nextStoppedService
            if (activity == null && service == null && stopped == null) break
            activity?.let { deliverActivity(it) }
            service?.let { deliverService(it) }
            stopped?.let { services.remove(it.component?.className)?.destroy() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun deliverActivity(intent: Intent) {
        onStarted("activity ${intent.component?.shortClassName ?: "-"} ${intent.action ?: ""} ${intent.data ?: ""} ${intent.extras ?: ""}")
        val name = intent.component?.className ?: return
        if (intent.component?.packageName != app.packageName) return
        val running = main?.takeUnless { it.get().isDestroyed }
        if (name == MainActivity::class.java.name) {
            // singleTop: the running MainActivity gets the intent, coming to the front if it was not.
            if (running == null) launchMain(intent)
            else if (MainActivity.isResumed()) running.newIntent(intent) else running.restart().newIntent(intent).resume()
        } else {
            @Suppress("UNCHECKED_CAST")
            activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        }
    }

    private fun deliverService(intent: Intent) {
        val name = intent.component!!.className
        onStarted("service ${intent.component?.shortClassName}")
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
        if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
    }

    /** The user closes MainActivity (Back): it is destroyed and its engine cleaned up. */
    fun back() {
        main?.takeUnless { it.get().isDestroyed }?.let { if (MainActivity.isResumed()) it.pause(); it.stop().destroy() }
    }

    /** Leaves no screen, ring or call behind for the next test in this process. */
    fun close() {
        back()
        RingtonePlayer.stop(null, "test end")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** RingtonePlayer's MediaPlayer while it has one (the phone plays its sound). */
    fun player() = RingtonePlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(null) as MediaPlayer?

    fun notifications() =
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()
}
