package chat.batiu.app;

import android.content.Context;

import b5.k;

import c5.p_2;
import c5.q_2;
import c5.r_2;

/**
 * Forwards every method call to handleCallNotificationsCall with the stored Context.
 */
public final class ContextMethodCallListener implements q_2 {
    public final Context context;

    public ContextMethodCallListener(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(p_2 call, r_2 result) {
        MainActivity.handleCallNotificationsCall(context, call, (k) result);
    }
}
