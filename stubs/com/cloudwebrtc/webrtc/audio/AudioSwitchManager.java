// Stand-in for flutter_webrtc's AudioSwitchManager (the WebRTC plugin is not part of this
// repository). The plugin creates `instance` when Dart starts WebRTC audio; nothing does here, so it
// stays null unless set. selectedAudioDevice names the output the AudioManager routes to.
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
