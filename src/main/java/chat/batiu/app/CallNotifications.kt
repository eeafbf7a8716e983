package chat.batiu.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import io.flutter.embedding.engine.FlutterEngineCache

/**
 * Call notifications: the incoming call (ring, quiet or in-app) and the ongoing call shown by
 * CallForegroundService. Every text comes from CallStrings.
 */
object CallNotifications {
    private const val TAG = "BatiuCall"
    private const val CHANNEL_QUIET = "batiuchat_calls_quiet"
    private const val CHANNEL_IN_APP = "batiuchat_calls_in_app"
    private const val CHANNEL_ONGOING = "batiuchat_call_ongoing"
    private const val GROUP_CALLS = "batiuchat_calls"
    private const val INCOMING_ID = 990100

    data class Incoming(
        val callId: String,
        val callerId: String,
        val callerName: String,
        val callerAvatar: String?,
        val isVideo: Boolean,
    )

    data class Ongoing(
        val state: String,
        val title: String,
        val callId: String?,
        val connectedAt: Long,
        val speakerOn: Boolean,
    )

    @Volatile
    private var currentIncoming: String? = null

    @Volatile
    private var channelsMade = false

    fun currentIncomingCallId(): String? = currentIncoming

    fun engineRunning(): Boolean =
        FlutterEngineCache.getInstance().get(MainActivity.ENGINE_ID)?.dartExecutor?.isExecutingDart == true

    /** mode: "loud" rings with a full-screen intent, "quiet" and "inApp" stay silent. */
    fun showIncoming(ctx: Context, incoming: Incoming, mode: String) {
        if (CallEndedRegistry.INSTANCE.isEnded(ctx, incoming.callId)) {
            Log.d(TAG, "showIncoming skipped: ${incoming.callId} already ended")
            return
        }
        val s = CallStrings.of(ctx)
        ensureChannels(ctx, s)
        val channel = when (mode) {
            "loud" -> NotificationHelper.CHANNEL_RING
            "quiet" -> CHANNEL_QUIET
            else -> CHANNEL_IN_APP
        }
        val show = actionIntent(ctx, CallActionActivity.ACTION_SHOW_INCOMING, incoming)
        val builder = Notification.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_batiuchat)
            .setContentTitle(incoming.callerName.ifEmpty { s.unknownCaller })
            .setContentText(if (incoming.isVideo) s.incomingVideoCallApp else s.incomingCallApp)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(show)
            .addAction(action(s.decline, actionIntent(ctx, CallActionActivity.ACTION_DECLINE, incoming)))
            .addAction(action(s.accept, actionIntent(ctx, CallActionActivity.ACTION_ACCEPT, incoming)))
        if (mode == "loud") builder.setFullScreenIntent(show, true)
        currentIncoming = incoming.callId
        manager(ctx).notify(incoming.callId, INCOMING_ID, builder.build())
        Log.d(TAG, "showIncoming callId=${incoming.callId} mode=$mode")
        if (mode == "loud") RingtonePlayer.start(ctx, incoming.callId, "incoming")
    }

    fun cancelIncoming(ctx: Context, callId: String) {
        manager(ctx).cancel(callId, INCOMING_ID)
        RingtonePlayer.stop(callId, "cancel_incoming")
        if (currentIncoming == callId) currentIncoming = null
    }

    fun buildOngoing(ctx: Context, ongoing: Ongoing): Notification {
        val s = CallStrings.of(ctx)
        ensureChannels(ctx, s)
        val views = RemoteViews(ctx.packageName, R.layout.notification_call_ongoing)
        views.setTextViewText(R.id.call_title, ongoing.title.ifEmpty { s.unknownCaller })
        val connected = ongoing.connectedAt > 0
        views.setViewVisibility(R.id.call_state, if (connected) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.call_state, if (ongoing.state == "outgoing") s.calling else s.connecting)
        views.setViewVisibility(R.id.call_timer, if (connected) View.VISIBLE else View.GONE)
        if (connected) {
            // connectedAt is wall-clock time; the chronometer counts on the elapsed-realtime clock.
            val base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - ongoing.connectedAt)
            views.setChronometer(R.id.call_timer, base, null, true)
        }
        views.setInt(R.id.call_btn_speaker, "setBackgroundResource",
            if (ongoing.speakerOn) R.drawable.bg_call_btn_speaker_on else R.drawable.bg_call_btn_speaker_off)
        views.setImageViewResource(R.id.call_btn_speaker,
            if (ongoing.speakerOn) R.drawable.ic_volume_up_filled else R.drawable.ic_volume_up_outline)
        views.setContentDescription(R.id.call_btn_speaker, if (ongoing.speakerOn) s.speakerOff else s.speaker)
        views.setOnClickPendingIntent(R.id.call_btn_speaker, broadcast(ctx, CallActionReceiver.ACTION_TOGGLE_SPEAKER))
        views.setInt(R.id.call_btn_hangup, "setBackgroundResource", R.drawable.bg_call_btn_hangup)
        views.setImageViewResource(R.id.call_btn_hangup, R.drawable.ic_call_end_white)
        views.setContentDescription(R.id.call_btn_hangup, s.hangUp)
        views.setOnClickPendingIntent(R.id.call_btn_hangup, broadcast(ctx, CallActionReceiver.ACTION_HANG_UP))
        val open = Intent(ctx, CallActionActivity::class.java)
            .setAction(CallActionActivity.ACTION_OPEN_CALL)
            .putExtra("callId", ongoing.callId)
        return Notification.Builder(ctx, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_batiuchat)
            .setContentTitle(s.ongoingCallApp)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 0, open, FLAGS))
            .setCustomContentView(views)
            .setStyle(Notification.DecoratedCustomViewStyle())
            .build()
    }

    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private fun manager(ctx: Context) =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Made once per process, on the first notification. */
    private fun ensureChannels(ctx: Context, s: CallStrings) {
        if (channelsMade) return
        val nm = manager(ctx)
        nm.createNotificationChannelGroup(NotificationHelper.createChannelGroup(GROUP_CALLS, s.channelCalls))
        if (NotificationHelper.getRingChannel(nm) == null) NotificationHelper.deleteOldChannel(nm)
        for ((id, name) in listOf(
            NotificationHelper.CHANNEL_RING to s.channelCalls,
            CHANNEL_QUIET to s.channelCallsQuiet,
            CHANNEL_IN_APP to s.channelCallsInApp,
        )) {
            val channel = NotificationHelper.createChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            channel.group = GROUP_CALLS
            // RingtonePlayer does the ringing, so no channel plays a sound of its own.
            channel.setSound(null, null)
            NotificationHelper.disableBadge(channel)
            NotificationHelper.makePublicOnLockscreen(channel)
            nm.createNotificationChannel(channel)
        }
        val ongoing = NotificationHelper.createChannel(CHANNEL_ONGOING, s.channelOngoing, NotificationManager.IMPORTANCE_LOW)
        NotificationHelper.disableBadge(ongoing)
        nm.createNotificationChannel(ongoing)
        channelsMade = true
    }

    private fun actionIntent(ctx: Context, action: String, call: Incoming): PendingIntent {
        val intent = Intent(ctx, CallActionActivity::class.java)
            .setAction(action)
            .putExtra("callId", call.callId)
            .putExtra("callerId", call.callerId)
            .putExtra("callerName", call.callerName)
            .putExtra("callerAvatar", call.callerAvatar)
        return PendingIntent.getActivity(ctx, (action + call.callId).hashCode(), intent, FLAGS)
    }

    private fun action(title: String, intent: PendingIntent) =
        Notification.Action.Builder(null as Icon?, title, intent).build()

    private fun broadcast(ctx: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(ctx, action.hashCode(), Intent(ctx, CallActionReceiver::class.java).setAction(action), FLAGS)
}
