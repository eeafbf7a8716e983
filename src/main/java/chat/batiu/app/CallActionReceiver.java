package chat.batiu.app;

import S4.c_2;

import T4.b_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c5.s_2;

public final class CallActionReceiver extends BroadcastReceiver {

    private static final String TAG = "BatiuCall";

    public static final String ACTION_HANG_UP = "chat.batiu.app.call.HANG_UP";

    public static final String ACTION_TOGGLE_SPEAKER = "chat.batiu.app.call.TOGGLE_SPEAKER";

    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context,  Intent intent) {
        // Intents with no action, or an unrecognised one, are ignored.
        String action = intent.getAction();
        if (action != null) {
            String method = null;
            // The hash only picks a branch; equals still decides, so a colliding action sets no
            // method.
            switch (action.hashCode()) {
                case -946079436:
                    if (action.equals("chat.batiu.app.call.TOGGLE_SPEAKER")) {
                        method = "toggleSpeaker";
                    }
                    break;

                case -457611704:
                    if (action.equals("chat.batiu.app.call.HANG_UP")) {
                        method = "hangUp";
                    }
            }
            if (method != null) {
                c_2 engine = S4.d_2.b().a("batiuchat_main_engine");
                if (engine != null) {
                    // A fresh channel is built for each broadcast, and no reply is awaited.
                    b_2 cpy = engine.c;
                    // Forward to Dart only while the main engine is executing Dart code.
                    if (cpy.n) {
                        Log.INSTANCE.d(TAG, "CallActionReceiver: " + method);
                        (new s_2((B.f_2)cpy.r, "batiuchat/call_actions")).a(method, null, null);
                        return;
                    }
                }

                // With no engine, or Dart not running, either action only stops the call
                // foreground service.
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
