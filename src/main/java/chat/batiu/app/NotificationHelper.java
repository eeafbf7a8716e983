/*
 * Static wrappers over notification-channel, vibration and receiver APIs, tied to the ring channel
 * id and to a legacy id that deleteOldChannel removes.
 */
package chat.batiu.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

public abstract class NotificationHelper {
    public static NotificationChannel getRingChannel(NotificationManager nm) {
        // Returns null when no channel with this id has been created yet.
        return nm.getNotificationChannel(CHANNEL_RING);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup createChannelGroup(String id, String name) {
        return new NotificationChannelGroup(id, name);
    }

    public static VibrationEffect createWaveformEffect(long[] pattern) {
        // Repeat index 0 makes the waveform loop from its start until the vibration is cancelled.
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static void doNothing() {
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void deleteOldChannel(NotificationManager nm) {
        nm.deleteNotificationChannel(CHANNEL_RING_LEGACY);
    }


    public static void registerCallReceiver(IncomingCallActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void makePublicOnLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Changing this id makes the system treat it as a new channel, because the app cannot change a
     * created channel's sound or importance.
     */
    static final String CHANNEL_RING = "batiuchat_calls_ring_v3";

    private static final String CHANNEL_RING_LEGACY = "batiuchat_calls_v2";
}
