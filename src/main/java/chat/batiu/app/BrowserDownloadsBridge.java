/*
 * Handles Flutter calls for saving files into public Downloads, opening or installing them through
 * VIEW intents, deleting saved entries, finding a recently saved gallery item and opening the
 * Downloads screen. onMethodCall checks the required arguments, fills in defaults for blank
 * optional ones and hands off to one private helper per method. Any exception becomes a
 * browser_downloads_error result carrying its message. On API 29 and up, saving and gallery lookup
 * go through MediaStore; on older levels they use the public directories directly and hand out
 * content URIs from the FileProvider authority package name plus ".fileProvider". Save and lookup
 * results are maps with uri and displayName (gallery results also carry size); the other methods
 * answer with booleans.
 */
package chat.batiu.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class BrowserDownloadsBridge implements MethodChannel.MethodCallHandler {

    /**
     * Name of the channel that this handler serves.
     */
    public static final String CHANNEL_NAME = "batiuchat/browser_downloads";

    private static final String TAG = "BrowserDownloads";

    public static final Companion Companion = new Companion();

    private final Context context;

    public BrowserDownloadsBridge( Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call,  MethodChannel.Result result) {
        // Every handled case returns right after result.success; a null or unknown method name
        // reaches notImplemented. Missing arguments throw IllegalArgumentException, which the
        // catch turns into an error result.
        String method = call.method;
        try {
            if (method != null) {
                switch (method) {
                    case "getAndroidSdkInt":
                        result.success(Build.VERSION.SDK_INT);
                        return;

                    case "saveToDownloads":
                        // call.argument casts to the declared type, so an argument of the wrong
                        // type throws ClassCastException and ends in the same error result.
                        String sourcePath = call.argument("sourcePath");
                        if (sourcePath == null) {
                            throw new IllegalArgumentException("sourcePath required");
                        }
                        String displayName = call.argument("displayName");
                        // A blank display name is treated as absent and falls back to "file".
                        if (displayName != null && StringsKt.isBlank(displayName)) {
                            displayName = null;
                        }

                        if (displayName == null) {
                            displayName = "file";
                        }

                        // A blank or missing mimeType becomes application/octet-stream, the
                        // generic binary type.
                        String mimeType = call.argument("mimeType");
                        if (mimeType != null && StringsKt.isBlank(mimeType)) {
                            mimeType = null;
                        }

                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }

                        result.success(saveToDownloads(sourcePath, displayName, mimeType));
                        return;

                    case "openFile":
                        String uriString = call.argument("uri");
                        if (uriString == null) {
                            throw new IllegalArgumentException("uri required");
                        }

                        String mime = call.argument("mimeType");
                        if (mime != null && StringsKt.isBlank(mime)) {
                            mime = null;
                        }

                        if (mime == null) {
                            mime = "*/*";
                        }

                        result.success(viewFile(uriString, mime));
                        return;

                    case
                    "installApk":
                        String apkPath = call.argument("sourcePath");

                        if (apkPath == null) {
                            throw new IllegalArgumentException("sourcePath required");
                        }
                        result.success(installApk(apkPath));
                        return;

                    case
                    "deleteDownload":
                        String deleteUri = call.argument("uri");

                        if (deleteUri == null) {
                            throw new IllegalArgumentException("uri required");
                        }
                        result.success(deleteDownload(deleteUri));
                        return;

                    case
                    "findGalleryItem":
                        String galleryFileName = call.argument("fileName");

                        if (galleryFileName == null) {
                            throw new IllegalArgumentException("fileName required");
                        }
                        // isVideo defaults to false. sinceMs is accepted as any Number, since a
                        // Dart int can arrive as Integer or Long; the default 0 clamps to 0 later
                        // and removes the time filter.
                        Boolean isVideoArgument = call.argument("isVideo");
                        boolean isVideo = isVideoArgument != null ? isVideoArgument.booleanValue() : false;
                        Number sinceMsArgument = call.argument("sinceMs");
                        long sinceMs = sinceMsArgument != null ? sinceMsArgument.longValue() : 0L;
                        result.success(findGalleryItem(galleryFileName, isVideo, sinceMs));
                        return;

                    case "showDownloadsFolder":
                        result.success(showDownloadsFolder());
                        return;
                }
            }
            result.notImplemented();
        } catch (Exception e) {
            android.util.Log.w(TAG, "onMethodCall(" + method + ") failed", e);
            result.error("browser_downloads_error", e.getMessage(), null);
        }
    }

    /**
     * Returns uri and displayName of the saved copy; a missing source throws IOException before
     * anything is written.
     */
    private final Map<String, String> saveToDownloads(String sourcePath, String displayName, String mimeType) throws IOException {
        File src = new File(sourcePath);
        if (!src.exists()) {
            throw new IOException("Source file not found: ".concat(sourcePath));
        }
        ContentResolver contentResolver;
        // The MediaStore Downloads collection exists only from API 29, so older levels take the
        // direct-file branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            contentResolver = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("_display_name", displayName);
            cv.put("mime_type", mimeType);
            cv.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            // is_pending 1 keeps the new entry hidden from other apps until the copy finishes and
            // the flag is cleared below.
            cv.put("is_pending", 1);

            Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) {
                throw new IOException("MediaStore insert failed");
            }
            // A failed copy or publish removes the half-written entry again.
            try {
                OutputStream os = contentResolver.openOutputStream(uri);
                if (os == null) {
                    throw new IOException("openOutputStream failed");
                }

                // Both streams are closed by try-with-resources before is_pending is cleared, so
                // the bytes are flushed before the entry becomes visible.
                try (OutputStream output = os; FileInputStream input = new FileInputStream(src)) {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
                cv.clear();
                cv.put("is_pending", 0);
                contentResolver.update(uri, cv, null, null);
            } catch (Exception e) {
                contentResolver.delete(uri, null, null);
                // The rethrown exception reaches onMethodCall and becomes an error result.
                throw e;
            }
            // MediaStore may have renamed the file to avoid a clash.
            String finalName = displayName;
            // If the cursor is null or empty, the requested displayName is returned unchanged.
            Cursor cursor = contentResolver.query(uri,
                    new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                try (Cursor nameCursor = cursor) {
                    if (nameCursor.moveToFirst()) {
                        finalName = nameCursor.getString(0);
                    }
                }
            }
            return MapsKt.mapOf(new Pair[]{
                    new Pair("uri", uri.toString()),
                    new Pair("displayName", finalName)});
        } else {
            // The result of mkdirs is not checked; if the directory still does not exist, the copy
            // below throws.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            // name holds the extension and base holds the rest. Example: "report.pdf" already
            // exists, so "report (1).pdf" is tried, then "report (2).pdf" and so on; "archive" has
            // no dot and becomes "archive (1)"; "a.tar.gz" splits at the last dot into "a.tar
            // (1).gz".
            String name = StringsKt.substringAfterLast(displayName, '.', "");
            String base = name.length() > 0 ? StringsKt.substringBeforeLast(displayName, '.', displayName) : displayName;
            File dst = new File(downloadsDir, displayName);
            int counter = 1;

            while (dst.exists()) {
                String candidate = name.length() > 0 ? base + " (" + counter + ")." + name : base + " (" + counter + ")";
                dst = new File(downloadsDir, candidate);
                ++counter;
            }

            // With overwrite false, Kotlin's copyTo throws if dst appears between the existence
            // check and the copy.
            FilesKt.copyTo(src, dst, false, ConstantsKt.DEFAULT_BUFFER_SIZE);
            // Hands the new file to the media scanner with the chosen MIME type; no completion
            // callback is used.
            MediaScannerConnection.scanFile(context, new String[]{dst.getAbsolutePath()}, new String[]{mimeType}, null);
            // The uri returned on this branch is a FileProvider content URI, not a MediaStore one.
            return MapsKt.mapOf(new Pair[]{new Pair("uri", FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileProvider", dst).toString()), new Pair("displayName", dst.getName())});
        }
    }

    /**
     * Returns false when no activity resolves the intent or startActivity throws, and true once
     * startActivity returns. NEW_TASK is needed because context need not be an Activity; the read
     * grant lets the target open a content URI.
     */
    private final boolean viewFile(String uriString, String mimeType) {
        Uri uri = Uri.parse(uriString);
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        viewIntent.setDataAndType(uri, mimeType);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.isEmpty()) {
            return false;
        } else {
            Intent launchIntent;
            // With more than one handler a chooser is shown; createChooser returns a new intent,
            // which needs its own NEW_TASK flag.
            if (resolveInfo.size() > 1) {
                launchIntent = Intent.createChooser(viewIntent, "Открыть с помощью");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                launchIntent = viewIntent;
            }

            try {
                context.startActivity(launchIntent);
                return true;
            } catch (Exception e) {
                android.util.Log.w(TAG, "viewFile failed", e);
                return false;
            }
        }
    }

    /**
     * Uses the same resolve-then-start pattern as viewFile: false when nothing handles
     * VIEW_DOWNLOADS or starting it throws.
     */
    private final boolean showDownloadsFolder() {
        Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.isEmpty()) {
            return false;
        } else {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                android.util.Log.w(TAG, "showDownloadsFolder failed", e);
                return false;
            }
        }
    }

    /**
     * True only when the resolver reports at least one deleted row; any exception is logged and
     * turned into false rather than an error result.
     */
    private final boolean deleteDownload(String uriString) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse(uriString);
            int rows = contentResolver.delete(uri, null, null);
            return rows > 0;
        } catch (Exception e) {
            android.util.Log.w(TAG, "deleteDownload failed", e);
            return false;
        }
    }

    /**
     * A missing file yields false without an error. Otherwise the path becomes a FileProvider URI
     * and is opened as an APK, so true means an installer activity was launched.
     */
    private final boolean installApk(String sourcePath) {
        File apkFile = new File(sourcePath);
        if (!apkFile.exists()) {
            return false;
        }
        String uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileProvider", apkFile).toString();

        return viewFile(uri, "application/vnd.android.package-archive");
    }

    private final Map<String, Object> findGalleryItem(String fileName, boolean isVideo, long sinceMs) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Example: "photo.jpg" gives the pattern "photo%", which also matches a renamed "photo
            // (1).jpg".
            String nameWithoutExtension = StringsKt.substringBeforeLast(fileName, '.', fileName);
            String[] projection = new String[]{"_id", "_display_name", "_size"};
            // The LIKE pattern matches any display name starting with fileName's part before its
            // last '.'.
            String namePattern = nameWithoutExtension + '%';
            // Look a few seconds before the given time; date_added is in seconds.
            long candidateFromTs = sinceMs / 1000L - 5L;
            // Example: sinceMs 12345 gives 12 minus 5, so 7; sinceMs 3000 gives minus 2, which is
            // clamped to 0.
            long fromTs = candidateFromTs < 0L ? 0L : candidateFromTs;
            String[] selectionArgs = new String[]{namePattern, String.valueOf(fromTs)};

            ContentResolver contentResolver = context.getContentResolver();
            String selection = "_display_name LIKE ? AND date_added >= ?";
            // Newest first, with ties broken by the larger _id; only the first row is used.
            String sortOrder = "date_added DESC, _id DESC";

            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            // A null cursor falls through to the final return null.
            if (cursor != null) {
                try (Cursor found = cursor) {
                    if (!found.moveToFirst()) {
                        return null;
                    }
                    Uri itemUri = ContentUris.withAppendedId(uri, found.getLong(0));
                    String itemName = found.getString(1);
                    // A row without a display name falls back to the requested fileName.
                    if (itemName == null) {
                        itemName = fileName;
                    }
                    return MapsKt.mapOf(new Pair[]{
                            new Pair("uri", itemUri.toString()),
                            new Pair("displayName", itemName),
                            new Pair("size", found.getLong(2))});
                }
            }
        } else {
            // Below API 29 only an exact fileName in Movies or Pictures matches, and sinceMs is
            // ignored.
            File mediaDir = Environment.getExternalStoragePublicDirectory(
                    isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            File file = new File(mediaDir, fileName);
            if (file.exists()) {
                String fileUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileProvider", file).toString();
                return MapsKt.mapOf(new Pair[]{
                        new Pair("uri", fileUri),
                        new Pair("displayName", file.getName()),
                        new Pair("size", file.length())});
            }
        }
        return null;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
