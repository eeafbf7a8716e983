/*
 * Keeps the rows of every collection in one SQLite table and tells collections apart by the uri
 * path. where() turns a uri, with an optional row id as its last segment, plus the caller's
 * selection into the filter that query, update and delete use. insert stamps the collection and
 * date_added and returns the row's uri. openFile serves file bodies from the cache directory by
 * row id.
 */
package chat.batiu.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * The device's MediaStore as far as the app uses it (the host's part, registered by AppHost): rows
 * per collection in SQLite, file bodies in the cache directory.
 */
class MediaStoreHost : ContentProvider() {
    /**
     * An in-memory database, since create(null) takes no path, built on first use.
     */
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _display_name TEXT, " +
                    "mime_type TEXT, relative_path TEXT, is_pending INTEGER, date_added INTEGER, _size INTEGER)",
            )
        }
    }

    override fun onCreate() = true

    /**
     * A numeric last segment is a row id: for the path /a/b/5 the collection is /a/b and the row
     * is 5; otherwise the whole path is the collection. The caller's selection is ANDed in
     * parentheses, and its arguments follow the collection argument so the placeholders line up.
     * E.g. /a/b/5 with "_size > ?" gives "collection = ? AND _id = 5 AND (_size > ?)" with
     * arguments [/a/b, ...].
     */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String, Array<String>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val collection = if (id == null) uri.path!! else uri.path!!.substringBeforeLast('/')
        val sql = "collection = ?" + (if (id != null) " AND _id = $id" else "") + (selection?.let { " AND ($it)" } ?: "")
        return sql to arrayOf(collection, *args.orEmpty())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Copies the caller's values so adding collection and date_added leaves them untouched.
        val row = ContentValues(values)
        row.put("collection", uri.path)
        // In seconds, as MediaStore stores date_added.
        row.put("date_added", System.currentTimeMillis() / 1000)
        // The new row id is appended to the collection uri, and where() reads it back from there.
        return ContentUris.withAppendedId(uri, db.insert("media", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val (sql, params) = where(uri, selection, args)
        return db.query("media", projection, sql, params, null, null, sort)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (sql, params) = where(uri, selection, args)
        return db.update("media", values, sql, params)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (sql, params) = where(uri, selection, args)
        return db.delete("media", sql, params)
    }

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, "media-${uri.lastPathSegment}"),
        ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE,
    )
}
