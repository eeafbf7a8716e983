/*
 * Adapts a MethodChannel to MainActivity.handleCallNotificationsCall, passing along with each call
 * and result the Context given at construction.
 */
package chat.batiu.app;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ContextMethodCallListener implements MethodChannel.MethodCallHandler {
    public final Context context;

    public ContextMethodCallListener(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity.handleCallNotificationsCall(context, call, result);
    }
}
