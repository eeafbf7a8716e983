// Stand-in for the Flutter embedding's FlutterEngine (the Flutter engine is not part of this
// repository): it holds the DartExecutor and, as the WebRTC plugin registered with the engine
// does, brings up the plugin's audio switch.
package io.flutter.embedding.engine;

import android.content.Context;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
        if (AudioSwitchManager.instance == null) {
            AudioSwitchManager.instance = new AudioSwitchManager(context.getApplicationContext());
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        dartExecutor.onDetachedFromJNI();
    }
}
