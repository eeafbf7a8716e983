package chat.batiu.app;

import e0.J_2;

public final class DeferredRunnable implements Runnable {
    public final boolean flagFirst;
    public final boolean flagSecond;
    public final Object target;
    public final int mode;

    public DeferredRunnable(Object target, boolean first, boolean second, int mode) {
        this.mode = mode;
        this.target = target;
        this.flagFirst = first;
        this.flagSecond = second;
    }

    @Override
    public final void run() {
        // Mode 0 requires a ProximityMonitor target; other modes require J_2, and a mismatched
        // target fails the cast. Both flags are passed in constructor order.
        switch (mode) {
            case 0: {
                ProximityMonitor.notifyProximity((ProximityMonitor) target, flagFirst, flagSecond);
                return;
            }
            case 1: {
                 X2.f_2.q((X2.f_2) ((J_2) target).f, flagFirst, flagSecond);
                return;
            }
            default: {
                 ((X2.f_2) ((J_2) target).f).T(flagFirst, flagSecond);
            }
        }
    }
}
