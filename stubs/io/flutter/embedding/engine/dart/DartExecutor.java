// Stand-in for the Flutter embedding's DartExecutor (the Flutter engine is not part of this
// repository): it tells whether Dart runs and hands out the engine's messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private volatile boolean executing;

    public boolean isExecutingDart() {
        return executing;
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** Marks Dart as running; no Dart code exists here to run. */
    public void executeDartEntrypoint() {
        executing = true;
    }

    /** Marks Dart as stopped. */
    public void onDetachedFromJNI() {
        executing = false;
    }
}
