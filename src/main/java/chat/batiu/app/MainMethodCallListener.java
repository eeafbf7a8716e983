package chat.batiu.app;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Method-call handler that dispatches to a MainActivity handler selected by `mode`.
 */
public final class MainMethodCallListener implements MethodChannel.MethodCallHandler {
    public final int mode;
    public final MainActivity activity;

    public MainMethodCallListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Mode 0 is full-screen intent, 1 is call-screen flags, any other value is the native
        // test.
        switch (mode) {
            case 0:
                MainActivity.handleFullScreenIntentCall(activity, call, result);
                return;
            case 1:
                MainActivity.handleCallScreenFlagsCall(activity, call, result);
                return;
            default:
                MainActivity.handleNativeTestCall(activity, call, result);
        }
    }
}
