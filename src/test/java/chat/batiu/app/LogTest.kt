/*
 * Checks the native log path into NativeLogStore and the language of call texts.
 * BatiuApplication.onCreate wraps the existing uncaught-exception handler, so a crash is written
 * as a record before the old handler runs. Log calls are filtered by tag and level, with diag
 * lines only while the remote-log debug preference is set. drain() returns the stored text and
 * empties the store. Past a size limit, older lines are trimmed.
 */
package chat.batiu.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Test
    fun crashIsWrittenThenTheOldHandlerRuns() {
        val seen = mutableListOf<Throwable>()
        // Installed before onCreate, so the app's handler wraps this one, which must then receive
        // the same throwable.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        (app as BatiuApplication).onCreate()
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertEquals(listOf<Throwable>(boom), seen)
        assertTrue(NativeLogStore.INSTANCE.drain().contains("\"level\":\"crash\",\"tag\":\"native\""))
    }

    @Test
    fun remoteLogKeepsWarningsAndDiagOnlyWhenDebugging() {
        // Before the debug flag is set, a d() line is dropped, a BatiuCall warning is kept with
        // its stack, and a warning from the tag "Other" is dropped.
        Log.d("BatiuCall", "quiet diag")
        Log.w("BatiuCall", "kept warn", RuntimeException("why"))
        Log.w("Other", "other tag")
        prefs.edit().putBoolean("flutter.remote_log_debug", true).commit()
        // After the flag is committed, a d() line is stored at level diag.
        Log.d("BatiuVoice", "loud diag")
        val text = NativeLogStore.INSTANCE.drain()
        assertFalse(text.contains("quiet diag") || text.contains("other tag"))
        assertTrue(text.contains("\"message\":\"kept warn\",\"stack\":\"java.lang.RuntimeException: why"))
        assertTrue(text.contains("\"level\":\"diag\",\"tag\":\"BatiuVoice\",\"message\":\"loud diag\""))
        // The earlier drain emptied the store, so the second one returns an empty string.
        assertEquals("", NativeLogStore.INSTANCE.drain())
    }

    @Test
    fun trimPast256KBDropsDiagFirstElseKeepsTheNewerHalf() {
        val long = "x".repeat(8_000)
        // 40 warnings of about 8,000 characters each add up to about 320,000 characters, past the
        // 256 KB the test names. The oldest lines go: fewer than 40 remain, w40 is kept and w1 is
        // gone.
        for (i in 1..40) Log.w("BatiuCall", "w$i $long")
        var lines = NativeLogStore.INSTANCE.drain().trim().lines()
        assertTrue(lines.size < 40 && lines.last().contains("w40 ") && !lines.first().contains("w1 "))
        prefs.edit().putBoolean("flutter.remote_log_debug", true).commit()
        Log.w("BatiuCall", "first warn")
        // With debug on, a single warning is followed by 40 large diag lines. Trimming drops diag
        // lines first, so the warning survives as the first line.
        for (i in 1..40) Log.d("BatiuCall", "d$i $long")
        lines = NativeLogStore.INSTANCE.drain().trim().lines()
        assertTrue(lines.first().contains("first warn") && lines.size < 40)
    }

    @Test
    fun callTextsFollowTheAppLocale() {
        // The locale is read from preferences at each call, so one loop yields three languages.
        // The first Incoming argument, here the locale string, becomes the notification tag.
        for ((locale, unknown) in listOf("en_US" to "Unknown", "tr" to "Bilinmeyen", "de" to "Неизвестный")) {
            prefs.edit().putString("flutter.app_locale", locale).commit()
            CallNotifications.showIncoming(app, CallNotifications.Incoming(locale, "", "", null, false), "inApp")
        }
        // A new AppHost is used here only to list the posted notifications.
        val titles = AppHost().notifications().associate { it.tag to it.notification.extras.getString("android.title") }
        assertEquals(mapOf("en_US" to "Unknown", "tr" to "Bilinmeyen", "de" to "Неизвестный"), titles)
    }
}
