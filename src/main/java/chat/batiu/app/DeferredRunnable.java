/*
 * Carries arguments captured at construction so that a later run can call
 * ProximityMonitor.notifyProximity with the near and headset flags. Only mode 0 does anything; any
 * other mode returns without effect.
 */
package chat.batiu.app;

public final class DeferredRunnable implements Runnable {
    public final boolean near;
    public final boolean headset;
    public final Object target;
    public final int mode;

    public DeferredRunnable(Object target, boolean near, boolean headset, int mode) {
        this.mode = mode;
        this.target = target;
        this.near = near;
        this.headset = headset;
    }

    @Override
    public final void run() {
        // Mode 0 requires a ProximityMonitor target, and a mismatched target fails the cast.
        switch (mode) {
            case 0: {
                ProximityMonitor.notifyProximity((ProximityMonitor) target, near, headset);
                return;
            }
        }
    }
}
