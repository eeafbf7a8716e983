/*
 * Exercises the browser_downloads channel against a fake viewer activity and the MediaStoreHost
 * provider. A file saved to Downloads can be read back through the uri in the reply, opened, and
 * deleted once. An APK is handed to an installer intent through the app's file provider, and
 * gallery lookups match numbered copies. The second test checks replies for missing arguments,
 * missing files and unknown methods, all read as the text host.call returns.
 */
package chat.batiu.app

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val host = AppHost()
    private val channel = "batiuchat/browser_downloads"

    @Test
    fun saveFindOpenInstallDelete() {
        host.launchMain()
        val viewer = ComponentName("org.viewer", "org.viewer.View")
        // Registers a viewer for any MIME type so openFile has an activity to start for the saved
        // uri.
        host.installActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("*/*") })
        val src = File(host.app.filesDir, "a.txt").apply { writeText("hello") }
        val saved = host.call(channel, "saveToDownloads", mapOf("sourcePath" to src.path, "displayName" to "a.txt"))
        // The reply is a map printed as text; the uri is taken from between "uri=" and the comma
        // that precedes displayName.
        val uri = Regex("uri=([^,]+), displayName=a.txt").find(saved)!!.groupValues[1]
        assertEquals("hello", host.app.contentResolver.openInputStream(Uri.parse(uri))!!.reader().readText())

        // A row is inserted straight into the images collection as "photo (1).jpg"; asking for
        // photo.jpg still finds it, so a numbered copy counts as a match.
        host.app.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("_display_name", "photo (1).jpg"); put("_size", 3L) },
        )
        val found = host.call(channel, "findGalleryItem", mapOf("fileName" to "photo.jpg", "sinceMs" to System.currentTimeMillis()))
        assertTrue(found, found.endsWith("displayName=photo (1).jpg, size=3}"))

        assertEquals("success true", host.call(channel, "openFile", mapOf("uri" to uri, "mimeType" to "text/plain")))
        assertEquals(uri, shadowOf(host.app).nextStartedActivity.dataString)
        val apk = File(host.app.filesDir, "app.apk").apply { writeText("apk") }
        assertEquals("success true", host.call(channel, "installApk", mapOf("sourcePath" to apk.path)))
        val install = shadowOf(host.app).nextStartedActivity
        // The install intent's data uses the app's file provider authority and the APK MIME type
        // rather than the raw file path.
        assertEquals("chat.batiu.app.fileProvider" to "application/vnd.android.package-archive", install.data!!.authority to install.type)

        // The first delete removes the row and replies true; the second finds no row and replies
        // false.
        assertEquals("success true", host.call(channel, "deleteDownload", mapOf("uri" to uri)))
        assertEquals("success false", host.call(channel, "deleteDownload", mapOf("uri" to uri)))
    }

    @Test
    fun badCallsAndMissingFiles() {
        host.launchMain()
        // A missing sourcePath is an error reply with code browser_downloads_error. A missing APK
        // or an unopenable uri replies success false instead.
        assertEquals("error browser_downloads_error sourcePath required", host.call(channel, "saveToDownloads", mapOf("displayName" to "x")))
        assertTrue(host.call(channel, "saveToDownloads", mapOf("sourcePath" to "/nope")).startsWith("error browser_downloads_error Source file not found"))
        assertEquals("success false", host.call(channel, "installApk", mapOf("sourcePath" to "/nope.apk")))
        assertEquals("success false", host.call(channel, "openFile", mapOf("uri" to "content://x/1")))
        // With no matching row, findGalleryItem replies success with a null value.
        assertEquals("success null", host.call(channel, "findGalleryItem", mapOf("fileName" to "none.jpg", "isVideo" to true)))
        assertEquals("notImplemented", host.call(channel, "other"))
    }
}
