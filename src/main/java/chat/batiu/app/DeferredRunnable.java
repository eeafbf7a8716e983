package chat.batiu.app;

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
        // Mode 0 requires a ProximityMonitor target, and a mismatched target fails the cast. Both
        // flags are passed in constructor order.
        switch (mode) {
            case 0: {
                ProximityMonitor.notifyProximity((ProximityMonitor) target, flagFirst, flagSecond);
                return;
            }
        }
    }
}
