// Stand-in for flutter_webrtc's AudioSwitchManager (the WebRTC plugin is not part of this
// repository). The plugin creates `instance` when it is registered with the engine; here the
// FlutterEngine stand-in does. selectedAudioDevice names the output the AudioManager routes to.
package com.cloudwebrtc.webrtc.audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioSwitchManager {
    public static AudioSwitchManager instance;

    private final AudioManager audioManager;

    public AudioSwitchManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public String selectedAudioDevice() {
        return audioManager.isSpeakerphoneOn() ? "Speakerphone" : "Earpiece";
    }
}
