/*
 * Turns two call-notification broadcast actions into Dart calls, toggleSpeaker and hangUp, sent on
 * the batiuchat/call_actions channel of the cached engine batiuchat_main_engine. Other actions are
 * ignored. When that engine is missing or not executing Dart, the call is not delivered, and
 * CallForegroundService.Companion.stop is run for either action instead.
 */
package chat.batiu.app;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

public final class CallActionReceiver extends BroadcastReceiver {

    private static final String TAG = "BatiuCall";

    public static final String ACTION_HANG_UP = "chat.batiu.app.call.HANG_UP";

    public static final String ACTION_TOGGLE_SPEAKER = "chat.batiu.app.call.TOGGLE_SPEAKER";

    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context,  Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            String method = null;
            switch (action) {
                // The last case needs no break, since the switch ends there.
                case ACTION_TOGGLE_SPEAKER:
                    method = "toggleSpeaker";
                    break;

                case ACTION_HANG_UP:
                    method = "hangUp";
            }
            if (method != null) {
                FlutterEngine engine = FlutterEngineCache.getInstance().get("batiuchat_main_engine");
                if (engine != null) {
                    DartExecutor executor = engine.getDartExecutor();
                    // Forward to Dart only while the main engine is executing Dart code.
                    if (executor.isExecutingDart()) {
                        Log.INSTANCE.d(TAG, "CallActionReceiver: " + method);
                        (new MethodChannel(executor.getBinaryMessenger(), "batiuchat/call_actions")).invokeMethod(method, null, null);
                        return;
                    }
                }

                // This fallback also runs for toggleSpeaker, so any action without a running Dart
                // side ends with the stop call.
                Log.INSTANCE.d(TAG, "CallActionReceiver: " + method + " без живого Dart — снимаю уведомление разговора");
                CallForegroundService.Companion.stop(context);
            }

        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
