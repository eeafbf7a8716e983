package chat.batiu.app;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;

/**
 * Restart-proof record of THIS device's finished calls.
 *
 * markEnded() stores the call id in SharedPreferences, stops the ringtone and
 * sends the package-scoped ACTION_CALL_ENDED broadcast; isEnded() tells
 * whether a call id has already been marked as ended.
 */
public final class CallEndedRegistry {

    public static final CallEndedRegistry INSTANCE = new CallEndedRegistry();

    private static final String PREFS = "batiuchat_call_ended";
    private static final String KEY_IDS = "ids";
    private static final String TAG = "BatiuCall";

    /** Broadcast fired on markEnded(); extra EXTRA_CALL_ID. */
    public static final String ACTION_CALL_ENDED = "chat.batiu.app.CALL_ENDED";
    public static final String EXTRA_CALL_ID = "callId";

    // LinkedHashSet preserves insertion order -> first == oldest.
    private static final int MAX_IDS = 30;
    private static final LinkedHashSet<String> ended = new LinkedHashSet<>();
    private static boolean loaded = false;

    private CallEndedRegistry() {}

    /**
     * Runs at most once per process; callers hold the instance lock. loaded is set before reading,
     * so a read that throws is not retried.
     */
    private void load(Context context) {
        if (loaded) return;
        loaded = true;
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_IDS, null);
        if (saved == null) return;
        // Ids are stored as one comma-joined string; empty pieces from split are skipped.
        for (String id : saved.split(",")) {
            if (!id.isEmpty()) ended.add(id);
        }
    }

    public final boolean isEnded(Context context, String callId) {
        // An empty id is never recorded, so it is never reported as ended.
        if (callId.isEmpty()) return false;
        synchronized (this) {
            load(context.getApplicationContext());
            return ended.contains(callId);
        }
    }

    public final void markEnded(Context context, String callId) {
        if (callId.isEmpty()) return;
        // The broadcast below is sent outside the lock.
        Context appContext = context.getApplicationContext();
        synchronized (this) {
            load(appContext);
            // A repeated mark returns here, with no save, no ringtone stop and no broadcast, so
            // marking twice is harmless.
            if (!ended.add(callId)) return;
            // Evict oldest ids down to MAX_IDS.
            while (ended.size() > MAX_IDS) ended.remove(ended.iterator().next());
            // apply() persists asynchronously; the in-memory set is already updated.
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_IDS, String.join(",", ended)).apply();
        }
        Log.INSTANCE.d(TAG, "CallEndedRegistry: markEnded callId=" + callId);
        RingtonePlayer.INSTANCE.stop(callId, "call_ended");
        // Package-scoped so only our app receives it.
        appContext.sendBroadcast(
            new Intent(ACTION_CALL_ENDED)
                .setPackage(appContext.getPackageName())
                .putExtra(EXTRA_CALL_ID, callId));
    }
}
