/*
 * Drives the whole app from a script for manual runs. run() prepares the fake phone, launches
 * MainActivity and sends it to the background, then reads FILE line by line. Each line's first
 * word selects a broadcast, an activity start, a lifecycle step or a device change; any other
 * first word is a channel call. After every line, settle() runs the looper, and show() prints
 * newly shown or closed screens plus every current notification and the ring state. press() and
 * the view helpers find controls by their visible text or description.
 */
package chat.batiu.app

import android.app.Activity
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The start: Robolectric creates the app and MainActivity from the manifest; this plays the Dart
 * side and the phone, and runs the lines of -Dcalls=FILE (the README lists their kinds). After each
 * line the main looper runs two seconds; the screens, notifications and ring then shown are printed.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    private val host = AppHost()
    private lateinit var sensor: Sensor
    /**
     * One device object is kept so that "headset out" removes the same device that "headset in"
     * added.
     */
    private val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
    /**
     * Activities already printed, in the order they appeared; press() searches the last one first.
     */
    private val shown = mutableListOf<Activity>()

    @Test
    fun run() {
        // Every call from native code to Dart and every service start is echoed into the output.
        host.onDartCall = { println("  dart <- $it") }
        host.onStarted = { println("  started $it") }
        val file = System.getProperty("calls")
        // FILE's folder becomes external storage, so files the app saves land beside the script;
        // with no file, storage is left as it is.
        phone(file?.let { File(it).absoluteFile.parentFile })
        host.launchMain()
        settle()
        // The user leaves the app (Home): its engine stays alive, as when a push arrives.
        home()
        // With no file, or an empty property, the run only lists the channels and stops.
        if (file.isNullOrEmpty()) {
            println("channels registered by MainActivity:")
            host.messenger().channels().forEach { println("  $it") }
            return
        }
        // Blank lines and lines starting with # are skipped. Each line splits into at most three
        // parts, so the third keeps any JSON with spaces whole.
        for (line in File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val parts = line.split(Regex("\\s+"), limit = 3)
            // Everything after the first word, used as the JSON or argument of most commands.
            val rest = line.substringAfter(parts[0]).trim()
            when (parts[0]) {
                "prefs" -> host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().apply {
                    val o = JSONObject(rest)
                    for (key in o.keys()) o.get(key).let { if (it is Boolean) putBoolean(key, it) else putString(key, it.toString()) }
                }.commit()
                "push" -> host.app.sendBroadcast(
                    extras(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.packageName), rest.ifEmpty { null }, true),
                )
                "tap" -> {
                    val json = line.substringAfter(parts[1]).trim().ifEmpty { null }
                    // Hang-up and speaker actions go to CallActionReceiver. Any other action opens
                    // CallActionActivity with typed extras, and FLAG_ACTIVITY_NEW_TASK is needed
                    // to start an activity from the application context.
                    if (parts[1] in RECEIVER_ACTIONS) {
                        host.app.sendBroadcast(Intent(host.app, CallActionReceiver::class.java).setAction(parts[1]))
                    } else {
                        host.app.startActivity(
                            extras(Intent(host.app, CallActionActivity::class.java).setAction(parts[1]), json, false)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
                "press" -> press(rest)
                "open" -> host.main?.takeUnless { it.get().isDestroyed }
                    ?.let { if (!MainActivity.isResumed()) it.restart().resume() } ?: host.launchMain()
                "home" -> home()
                "back" -> host.back()
                "lock", "unlock" -> shadowOf(host.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(line == "lock")
                "near", "far" -> shadowOf(host.app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(if (line == "near") 0f else 5f)).build(),
                )
                "headset" -> {
                    val audio = shadowOf(host.app.getSystemService(AudioManager::class.java))
                    if (rest == "in") audio.addOutputDevice(headset, true) else audio.removeOutputDevice(headset, true)
                    // The outputs monitor works on its own handler's looper, which has to be idled
                    // for the device change to reach it, because settle() runs only the main
                    // looper.
                    shadowOf(AudioOutputsMonitor.INSTANCE.handler.looper).idle()
                }
                else -> println(
                    if (!CallNotifications.engineRunning()) "  Dart is not running"
                    else "  reply: " + host.call(parts[0], parts.getOrElse(1) { "" }, parts.getOrNull(2)?.let { value(JSONObject(it)) }),
                )
            }
            settle()
            show()
        }
    }

    /** The phone: a proximity sensor, a file viewer and a Downloads app, FILE's folder as storage. */
    private fun phone(storage: File?) {
        // Range 5 matches the far value sent by the near/far commands.
        sensor = host.proximitySensor(5f)
        host.installActivity(ComponentName("org.phone", "org.phone.Viewer"), IntentFilter(Intent.ACTION_VIEW).apply { addDataType("*/*") })
        host.installActivity(ComponentName("org.phone", "org.phone.Downloads"), IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS))
        storage?.let { ShadowEnvironment.setExternalStorageDirectory(it.toPath()) }
    }

    private fun home() {
        // Only a resumed MainActivity is paused and stopped; otherwise home does nothing, so a
        // repeated home line has no effect.
        if (MainActivity.isResumed()) host.main!!.pause().stop()
    }

    /** Runs the main looper; a throw reaches the default uncaught-exception handler, as on Android. */
    private fun settle() {
        try {
            // After a throw, the handler sees it as coming from the main thread, and then the
            // looper runs again for the work still queued.
            host.settle()
        } catch (e: Exception) {
            println("  app crashed: $e")
            Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Looper.getMainLooper().thread, e)
            settle()
        }
    }

    private fun show() {
        // Iterates over a copy because finishing activities are removed from host.activities
        // inside the loop. A closing screen is announced only if it had been printed. A live one
        // is printed once, the first time it has any text.
        for (activity in host.activities.toList()) {
            val texts = texts(activity.findViewById<View>(android.R.id.content))
            if (activity.isFinishing) {
                host.activities -= activity
                if (shown.remove(activity)) println("  screen ${activity.localClassName} closed")
            } else if (activity !in shown && texts.isNotEmpty()) {
                shown += activity
                println("  screen ${activity.localClassName}: ${texts.joinToString(" | ")}")
            }
        }
        // Unlike screens, notifications are printed after every line, including the text of any
        // custom content view.
        for (n in host.notifications()) {
            val x = n.notification.extras
            val actions = n.notification.actions?.joinToString { it.title } ?: ""
            val view = n.notification.contentView?.let { " view=[${texts(it.apply(host.app, null)).joinToString(" | ")}]" } ?: ""
            println("  notification id=${n.id} channel=${n.notification.channelId} title=${x.getCharSequence(Notification.EXTRA_TITLE)} text=${x.getCharSequence(Notification.EXTRA_TEXT)} actions=[$actions]$view")
        }
        // The ring is reported only while a media player is playing or the vibrator runs.
        val sound = host.player()?.isPlaying == true
        val vibration = shadowOf(host.app.getSystemService(Vibrator::class.java)).isVibrating
        if (sound || vibration) println("  device: ringing sound=$sound vibration=$vibration")
    }

    /** The first found of: a button on the screen on top, a notification's action, a button in its view, its title. */
    private fun press(label: String) {
        // Each step returns on its first match; a view matches only if it has a click listener and
        // its label equals the text exactly.
        shown.lastOrNull()?.let { button(it.findViewById<View>(android.R.id.content), label) }?.let { it.performClick(); return }
        val notifications = host.notifications().map { it.notification }
        // A matching notification action fires its PendingIntent directly.
        notifications.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == label }?.let { it.actionIntent.send(); return }
        notifications.firstNotNullOfOrNull { n -> n.contentView?.let { button(it.apply(host.app, null), label) } }?.let { it.performClick(); return }
        notifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == label }?.let { it.contentIntent.send(); return }
        println("  nothing shows $label")
    }

    /**
     * Collects visible leaf views depth-first. A hidden group hides its whole subtree, and groups
     * are never returned, so a clickable layout itself cannot be matched.
     */
    private fun views(v: View?): List<View> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> listOf(v)
    }

    /**
     * A TextView's text, else the view's content description, else an empty string; icon buttons
     * are found through their description.
     */
    private fun label(v: View) = ((v as? TextView)?.text ?: v.contentDescription)?.toString().orEmpty()

    private fun texts(root: View?) = views(root).map(::label).filter { it.isNotEmpty() }

    private fun button(root: View?, label: String) = views(root).firstOrNull { it.hasOnClickListeners() && label(it) == label }

    /**
     * Copies a JSON object into the intent's extras, with null treated as an empty object.
     * Booleans become Boolean extras unless asStrings is set; numbers and everything else become
     * strings, e.g. {"n":3} gives "3".
     */
    private fun extras(intent: Intent, json: String?, asStrings: Boolean): Intent {
        val o = JSONObject(json ?: "{}")
        for (key in o.keys()) {
            when (val v = o.get(key)) {
                is Boolean -> if (asStrings) intent.putExtra(key, v.toString()) else intent.putExtra(key, v)
                else -> intent.putExtra(key, v.toString())
            }
        }
        return intent
    }

    /**
     * Turns parsed JSON into plain maps and lists, recursively, for the channel call; JSON null
     * becomes Kotlin null, and other values pass through as parsed.
     */
    private fun value(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { value(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { value(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private companion object {
        /**
         * Actions that go to the broadcast receiver rather than to CallActionActivity.
         */
        val RECEIVER_ACTIONS = setOf(CallActionReceiver.ACTION_HANG_UP, CallActionReceiver.ACTION_TOGGLE_SPEAKER)
    }
}
