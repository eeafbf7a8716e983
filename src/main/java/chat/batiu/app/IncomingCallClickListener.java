/*
 * One listener class serves both buttons: mode 0 routes the click to the decline handler and any
 * other value to accept, passing the bound activity and the clicked view.
 */
package chat.batiu.app;

import android.view.View;

/**
 * Click listener for the incoming-call buttons; `mode` selects the handler.
 */
public final class IncomingCallClickListener implements View.OnClickListener {
    public final int mode;
    public final IncomingCallActivity activity;

    public IncomingCallClickListener(IncomingCallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                IncomingCallActivity.onDeclineClick(activity, view);
                return;
            // Any mode other than 0 therefore accepts the call rather than being ignored.
            default:
                IncomingCallActivity.onAcceptClick(activity, view);
        }
    }
}
