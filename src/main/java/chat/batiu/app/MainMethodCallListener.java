package chat.batiu.app;

import b5.k;

import c5.p_2;
import c5.q_2;
import c5.r_2;

/**
 * Method-call handler that dispatches to a MainActivity handler selected by `mode`.
 */
public final class MainMethodCallListener implements q_2 {
    public final int mode;
    public final MainActivity activity;

    public MainMethodCallListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(p_2 call, r_2 result) {
        // Mode 0 is full-screen intent, 1 is call-screen flags, any other value is the native
        // test. A result not of type k fails the cast.
        switch (mode) {
            case 0:
                MainActivity.handleFullScreenIntentCall(activity, call, (k) result);
                return;
            case 1:
                MainActivity.handleCallScreenFlagsCall(activity, call, (k) result);
                return;
            default:
                MainActivity.handleNativeTestCall(activity, call, (k) result);
        }
    }
}
