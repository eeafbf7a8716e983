/*
 * Reports which audio outputs Android currently has, as a two-key map with hasEarpiece and
 * headsetConnected, and pushes that map to Dart whenever output devices are added or removed.
 * attach creates the method channel and registers a single device callback that runs on a private
 * background thread. Each callback takes a snapshot on that thread and posts it to the main
 * looper, where dispatchChanged sends it on whichever channel attach stored last. Events that
 * arrive before any attach are dropped. logAudioState is separate: it writes mode, speakerphone,
 * voice-call volume, the snapshot and the WebRTC-selected device into one log line.
 */
package chat.batiu.app;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Reports the audio output devices Android sees to Dart over a method channel.
 */
public final class AudioOutputsMonitor {

    /**
     * Name of the channel that attach creates; change events go out on it as the method
     * audioOutputsChanged.
     */
    public static final String CHANNEL = "batiuchat/audio_diag";
    private static final String TAG = "BatiuCall";

    public static final AudioOutputsMonitor INSTANCE = new AudioOutputsMonitor();

    // Output device types that count as a connected headset.
    private static final Set<Integer> headsetTypes;
    static {
        Set<Integer> types = new HashSet<>();
        types.add(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        types.add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        types.add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // TYPE_USB_HEADSET exists from API 26 and TYPE_BLE_HEADSET from API 31, so each is added
        // only on those levels; older devices never count them as headsets.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            types.add(AudioDeviceInfo.TYPE_USB_HEADSET);
        }
        if (sdk >= Build.VERSION_CODES.S) {
            types.add(AudioDeviceInfo.TYPE_BLE_HEADSET);
        }
        headsetTypes = types;
    }

    // Device callbacks run on their own thread; Dart is called from the main looper.
    private static final HandlerThread thread = new HandlerThread("batiu-audio-outputs");
    static {
        // The thread must be started in this static block before the handler below calls
        // getLooper, because an unstarted HandlerThread has no looper to hand out.
        thread.start();
    }
    private static final Handler handler = new Handler(thread.getLooper());
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by attach and read by main-looper tasks in dispatchChanged; volatile makes the
     * newest channel visible to those reads.
     */
    private static volatile MethodChannel channel = null;
    /**
     * Lets repeated attach calls swap the channel while keeping a single registered device
     * callback.
     */
    private static boolean callbackRegistered = false;

    private AudioOutputsMonitor() {
    }

    /** Logs the current call audio state together with the available outputs. */
    public final void logAudioState(Context context, String tag) {
        Object systemService = context.getApplicationContext().getSystemService("audio");
        // The instanceof check turns a missing or unexpected service into null, and the method
        // then returns without logging anything.
        AudioManager audio = (AudioManager) (systemService instanceof AudioManager ? systemService : null);
        if (audio == null) {
            return;
        }
        int voiceVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int voiceMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        String selectedDevice;
        try {
            // selectedDevice stays "null" when there is no switch manager or it reports no device;
            // any failure in the reflective call is written into the text as "error: " plus the
            // message instead of escaping.
            AudioSwitchManager switchManager = AudioSwitchManager.instance;
            selectedDevice = "null";
            if (switchManager != null) {
                // Read reflectively so the lookup does not depend on the method being public API.
                Object device = switchManager.getClass().getMethod("selectedAudioDevice").invoke(switchManager);
                if (device != null) {
                    String deviceText = device.toString();
                    if (deviceText != null) {
                        selectedDevice = deviceText;
                    }
                }
            }
        } catch (Exception e) {
            selectedDevice = "error: " + e.getMessage();
        }
        // snapshot(context) queries AudioManager a second time, so the outputs shown match the
        // moment the line is built.
        Log.INSTANCE.d(TAG,
                "AudioState[" + tag + "]: mode=" + audio.getMode() + " speakerphoneOn=" + audio.isSpeakerphoneOn()
                + " voiceCallVolume=" + voiceVolume + "/" + voiceMaxVolume + " outputs=" + snapshot(context)
                + " selectedAudioDevice=" + selectedDevice);
    }

    /** Set up the native -> Dart side and register the device change callback. */
    public final void attach(Context context, BinaryMessenger messenger) {
        // The channel is replaced on every call, even when the callback already exists, so later
        // events reach the newest messenger.
        channel = new MethodChannel(messenger, CHANNEL);
        if (!callbackRegistered) {
            // The callback keeps the application context rather than the caller's context.
            Context appContext = context.getApplicationContext();
            Object systemService = appContext.getSystemService("audio");
            AudioManager audio = (AudioManager) (systemService instanceof AudioManager ? systemService : null);
            if (audio != null) {
                // The flag is set only once an AudioManager was found; if the service is missing,
                // a later attach tries again.
                callbackRegistered = true;
                // Passing handler makes both callbacks run on the background thread, where
                // notifyChanged takes its snapshot.
                audio.registerAudioDeviceCallback(new AudioDeviceCallback() {
                    @Override
                    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                        // The reason string only ends up in the log line; Dart receives just the
                        // snapshot map.
                        AudioOutputsMonitor.INSTANCE.notifyChanged(appContext, "added");
                    }

                    @Override
                    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                        AudioOutputsMonitor.INSTANCE.notifyChanged(appContext, "removed");
                    }
                }, handler);
            }
        }
    }

    /**
     * Builds the snapshot on the calling thread, then posts delivery to the main looper, since
     * Flutter method channels must be invoked on the platform main thread; the lambda captures
     * this snapshot, so Dart gets the state at event time.
     */
    final void notifyChanged(Context context, String reason) {
        Map snap = snapshot(context);
        Log.INSTANCE.d(TAG, "DIAG audio outputs " + reason + " " + snap);
        mainHandler.post(() -> dispatchChanged(snap));
    }

    private static void dispatchChanged(Map snap) {
        try {
            // Reading the volatile field once into a local means an attach running at the same
            // time cannot swap it between the null check and the call; with no channel yet, the
            // event is dropped.
            MethodChannel current = channel;
            if (current != null) {
                // A null result callback means no reply from Dart is awaited; exceptions are
                // logged and not rethrown, so a failed invoke does not propagate out of the posted
                // task.
                current.invokeMethod("audioOutputsChanged", snap, null);
            }
        }
        catch (Exception e) {
            Log.INSTANCE.w("BatiuCall", "audioOutputsChanged invoke failed", e);
        }
    }

    /**
     * Returns the handler of the device-callback thread, which other code can use to post work
     * onto that thread.
     */
    public final Handler getHandler() {
        return handler;
    }

    /** Reports whether an earpiece exists and whether a headset output is connected. */
    public final Map<String, Object> snapshot(Context context) {
        Object systemService = context.getApplicationContext().getSystemService("audio");
        AudioManager audio = (AudioManager) (systemService instanceof AudioManager ? systemService : null);
        if (audio == null) {
            // Without an AudioManager the defaults are an earpiece present and no headset.
            return MapsKt.mapOf(new Pair[]
                    {
                            new Pair("hasEarpiece", Boolean.TRUE),
                            new Pair("headsetConnected", Boolean.FALSE)
                    });
        }
        AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean hasEarpiece = false;
        boolean headsetConnected = false;
        // Each loop keeps scanning after its flag is set but cannot clear it, so the flag means at
        // least one match. Example: outputs speaker, earpiece and Bluetooth SCO give hasEarpiece
        // true and headsetConnected true; speaker plus a USB headset on API 25 gives
        // headsetConnected false, because USB is not in the set there.
        for (int i = 0; i < devices.length; i++) {
            if (!hasEarpiece && devices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                hasEarpiece = true;
            }
        }

        for (int i = 0; i < devices.length; i++) {
            // getType returns an int that is boxed to Integer; Integer compares by value, so
            // contains matches the stored constants.
            if (!headsetConnected && headsetTypes.contains(devices[i].getType())) {
                headsetConnected = true;
            }
        }
        return MapsKt.mapOf(new Pair[]{
                new Pair("hasEarpiece", hasEarpiece),
                new Pair("headsetConnected", headsetConnected)});
    }
}
