package chat.batiu.app

import android.app.Notification
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: Robolectric creates the app and MainActivity from the manifest; this plays the Dart
 * side and runs the lines of -Dcalls=FILE:
 *   <channel> <method> [json args]   calls a platform channel and prints the reply
 *   push <json extras>               delivers a data push, as the system does
 *   tap <action> [json extras]       delivers a notification action
 * After each line the main looper runs two seconds and the posted notifications are printed.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun run() {
        val host = AppHost()
        host.onDartCall = { println("  dart <- $it") }
        host.onStarted = { println("  started $it") }
        host.launchMain()
        host.settle()
        // The user leaves the app (Home): its engine stays alive, as when a push arrives.
        host.main!!.pause().stop()
        val file = System.getProperty("calls")
        if (file.isNullOrEmpty()) {
            println("channels registered by MainActivity:")
            host.messenger().channels().forEach { println("  $it") }
            return
        }
        for (line in File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val parts = line.split(Regex("\\s+"), limit = 3)
            when (parts[0]) {
                "push" -> host.app.sendBroadcast(
                    extras(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.packageName), parts.getOrNull(1), true),
                )
                "tap" -> {
                    val json = line.substringAfter(parts[1]).trim().ifEmpty { null }
                    if (parts[1] in RECEIVER_ACTIONS) {
                        host.app.sendBroadcast(Intent(host.app, CallActionReceiver::class.java).setAction(parts[1]))
                    } else {
                        host.app.startActivity(
                            extras(Intent(host.app, CallActionActivity::class.java).setAction(parts[1]), json, false)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
                else -> println("  reply: " + host.call(parts[0], parts.getOrElse(1) { "" }, parts.getOrNull(2)?.let { value(JSONObject(it)) }))
            }
            host.settle()
            for (n in host.notifications()) {
                val x = n.notification.extras
                val actions = n.notification.actions?.joinToString { it.title } ?: ""
                println("  notification id=${n.id} channel=${n.notification.channelId} title=${x.getCharSequence(Notification.EXTRA_TITLE)} text=${x.getCharSequence(Notification.EXTRA_TEXT)} actions=[$actions]")
            }
        }
    }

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

    private fun value(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { value(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { value(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private companion object {
        val RECEIVER_ACTIONS = setOf(CallActionReceiver.ACTION_HANG_UP, CallActionReceiver.ACTION_TOGGLE_SPEAKER)
    }
}
