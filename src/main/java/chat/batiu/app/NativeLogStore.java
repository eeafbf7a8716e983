package chat.batiu.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Нативный буфер логов → файл `filesDir/remote_log_native.jsonl`.
 *
 * Логика:
 * - `append(level, tag, msg, e)` — синхронная запись JSON-строки в файл.
 * - `drain()` читает все накопившиеся строки и удаляет файл.
 * - Глобальный crash-handler через `Thread.setDefaultUncaughtExceptionHandler`
 * пишет `level: "crash"` со стеком.
 *
 * Rotation: 256 KB лимит (при каждой записи проверяем размер).
 */
public final class NativeLogStore {
    public static final NativeLogStore INSTANCE = new NativeLogStore();
    public static final String CHANNEL = "batiuchat/remote_log";

    private NativeLogStore() {}
    
    private static final String FILE_NAME = "remote_log_native.jsonl";
    private static final long MAX_BYTES = 256L * 1024;
    private static final int MAX_FIELD = 8_000;
    private static final Object lock = new Object();
    /**
     * Volatile because file() and debugEnabled() read it without the lock, from any thread.
     */
    private static volatile Context appContext;
    
    /** Только эти теги попадают в файл. */
    private static final Set<String> TAGS = new HashSet<>(
            Arrays.asList("BatiuCall", "BatiuVoice"));
    
    /** `diag`/`info` пишутся только когда включён флаг диагностики
     * remote-логов, остальные уровни — всегда. */
    private static final String KEY_DEBUG = "flutter.remote_log_debug";
    
    /**
     * Before init() or on any preferences error this returns false, so diag/info entries are
     * dropped.
     */
    private boolean debugEnabled() {
        Context ctx = appContext;
        if (ctx == null) return false;
        try {
            return ctx.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getBoolean(KEY_DEBUG, false);
        } catch (Throwable t) {
            return false;
        }
    }
    
    /** Сохраняем applicationContext — для File I/O Activity не нужна. */
    public final void init(Context context) {
        appContext = context.getApplicationContext();
    }
    
    /** Зарегистрировать crash-handler; после записи вызывается прежний handler. */
    public final void installCrashHandler() {
        // The previous handler is captured before replacing it so the chain still runs and the
        // process still ends as before.
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                // Calls write() directly because the "native" tag is not in TAGS and append()
                // would drop it.
                write("crash", "native", "Uncaught in thread "
                        + thread.getName() + ": " + ex,
                        android.util.Log.getStackTraceString(ex));
            } catch (Throwable ignored) {
                // never crash inside crash-handler
            }
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        });
    }
    
    /**
     * Записать entry. `tag` фильтруется — см. {@link #TAGS}.
     * "crash" — uncaught exception.
     */
    public final void append(String level, String tag, String msg, Throwable e) {
        // Tag filtering comes first, so entries with other tags are dropped regardless of level.
        if (!TAGS.contains(tag)) return;
        // diag/info — только при включённом флаге диагностики.
        if (("diag".equals(level) || "info".equals(level)) && !debugEnabled()) return;
        try {
            String stack = e != null ? android.util.Log.getStackTraceString(e) : null;
            write(level, tag, msg, stack);
        } catch (Throwable ignored) {
            // Файл-логгер сам не критический — silent fail.
        }
    }
    
    /**
     * Прочитать и удалить файл. Возвращает содержимое (JSONL) или пустую
     * строку.
     */
    public final String drain() {
        File file = file();
        // Before init() there is no file, and drain returns an empty string.
        if (file == null) return "";
        synchronized (lock) {
            if (!file.exists()) return "";
            String content;
            try {
                // Read and delete happen under the lock so no append can land between them and be
                // lost.
                content = FilesKt.readText(file, StandardCharsets.UTF_8);
                file.delete();
            } catch (Throwable t) {
                // On a read or delete failure nothing is returned and the file is left in place
                // for the next drain.
                return "";
            }
            return content;
        }
    }
    
    private File file() {
        Context ctx = appContext;
        return ctx != null ? new File(ctx.getFilesDir(), FILE_NAME) : null;
    }
    
    private void write(String level, String tag, String msg,
                              String stack) throws IOException, JSONException {
        File file = file();
        if (file == null) return;
        JSONObject entry = new JSONObject()
                .put("ts", System.currentTimeMillis())
                .put("level", level)
                .put("tag", tag)
                .put("message", StringsKt.take(msg, MAX_FIELD));
        // The stack gets twice the message limit, 16,000 against 8,000.
        if (stack != null) {
            entry.put("stack", StringsKt.take(stack, 2 * MAX_FIELD));
        }
        synchronized (lock) {
            // Opened in append mode; the lock keeps concurrent writers from interleaving lines.
            try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((entry.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Trimming runs only after the file passes 262,144 bytes.
            if (file.length() > MAX_BYTES) {
            trim(file);
            }
        }
    }
    
    /** Сократить файл: убрать пустые строки и diag/info, иначе половину строк. */
    private void trim(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
        }
        List<String> nonBlank = new ArrayList<>();
        List<String> filtered = new ArrayList<>();
        for (String rawLine : lines) {
            if (StringsKt.isBlank(rawLine)) continue;
            nonBlank.add(rawLine);
            // Быстрый grep по `"level":"diag"` или `"level":"info"` —
            // не парсим JSON целиком.
            if (rawLine.contains("\"level\":\"diag\"")
                    || rawLine.contains("\"level\":\"info\"")) {
                continue;
            }
            filtered.add(rawLine);
        }
        // Если фильтр ничего не выкинул — режем половину строк.
        List<String> kept = filtered.size() >= nonBlank.size()
                ? CollectionsKt.takeLast(nonBlank, nonBlank.size() / 2)
                : filtered;
        // И ещё раз резать половину если оставшееся всё ещё > MAX_BYTES / 2.
        long bytes = 0;
        // Counts UTF-16 chars plus one per newline, so it estimates encoded size rather than
        // measuring it.
        for (String l : kept) bytes += l.length() + 1;
        // At most one extra halving; e.g. 200 KB still kept exceeds the 128 KB target and is
        // halved once more.
        if (bytes > MAX_BYTES / 2) kept = CollectionsKt.takeLast(kept, kept.size() / 2);
        String out = kept.isEmpty()
                ? ""
                : String.join("\n", kept) + "\n";
        // Overwrites the whole file with the kept lines.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.getBytes(StandardCharsets.UTF_8));
        }
    }
}
