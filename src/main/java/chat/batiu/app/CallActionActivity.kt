/*
 * Receives a tap or button press from a call notification, acts on it and closes itself at once,
 * so nothing of it stays on screen. onCreate passes the intent to handle, logs any exception
 * instead of letting it escape, then finishes with no transition. handle reads the call extras and
 * routes by action: open the call screen, show an incoming call on the lock screen or in
 * MainActivity, accept, or decline. Accept and decline cancel the incoming notification first.
 * Decline goes straight to a running Dart engine when one exists, and otherwise goes through
 * launchMain.
 */
package chat.batiu.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * Entry point for call notification actions.
 *
 * Handles the action from the intent and finishes at once, without an animation.
 */
class CallActionActivity : Activity() {
    /**
     * The action strings are public so notification intents can target this activity; an action
     * not listed here falls through handle and does nothing.
     */
    companion object {
        private const val TAG = "BatiuCall"
        const val ACTION_DECLINE = "chat.batiu.app.call.DECLINE"
        const val ACTION_ACCEPT = "chat.batiu.app.call.ACCEPT"
        const val ACTION_OPEN_CALL = "chat.batiu.app.call.OPEN_CALL"
        const val ACTION_SHOW_INCOMING = "chat.batiu.app.call.SHOW_INCOMING"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failure in handle is only logged, so finish is still reached and the activity never
        // lingers on screen.
        try {
            handle(intent)
        } catch (e: Exception) {
            Log.w(TAG, "CallActionActivity: ${intent?.action} failed: $e")
        }
        // finish comes before overridePendingTransition; passing 0 for both animations closes the
        // activity with no visible transition.
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    private fun handle(intent: Intent?) {
        // A null intent, or one without an action, leaves handle at once; the activity still
        // finishes.
        val action = intent?.action ?: return
        // orEmpty turns missing extras into empty strings, so later code tests isEmpty rather than
        // null. An empty callId skips the ended-call check and makes launchMain return without
        // starting anything.
        val callId = intent.getStringExtra("callId").orEmpty()
        val callerId = intent.getStringExtra("callerId").orEmpty()
        val callerName = intent.getStringExtra("callerName").orEmpty()
        val callerAvatar = intent.getStringExtra("callerAvatar").orEmpty()
        Log.d(TAG, "CallActionActivity: $action callId=$callId")
        when (action) {
            ACTION_OPEN_CALL -> {
                // Foreground call notification: bring MainActivity up on the call screen.
                startActivity(Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("openCallScreen", true)
                })
            }
            ACTION_SHOW_INCOMING -> {
                // Звонок уже завершён — не показываем его и не запускаем Flutter.
                if (callId.isNotEmpty() && CallEndedRegistry.INSTANCE.isEnded(this, callId)) {
                    // The stale incoming notification is cancelled before returning, so neither
                    // IncomingCallActivity nor MainActivity is started for a call already marked
                    // ended.
                    CallNotifications.cancelIncoming(this, callId)
                    return
                }
                // Достаём полноэкранный звонок только когда устройство заблокировано.
                // Иначе звонок открывается в MainActivity.
                val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                // Comparing with true treats a missing KeyguardManager as unlocked, so the call
                // then goes to MainActivity through launchMain.
                if (keyguard?.isKeyguardLocked == true) {
                // IncomingCallActivity receives all four caller extras, including the avatar,
                // which launchMain does not pass on.
                val activity = Intent(this, IncomingCallActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("callId", callId)
                    putExtra("callerId", callerId)
                    putExtra("callerName", callerName)
                    putExtra("callerAvatar", callerAvatar)
                }
                startActivity(activity)
                } else {
                    launchMain(callId, callerId, callerName, autoAccept = false, decline = false)
                }
            }
            ACTION_ACCEPT -> {
                // The notification is cancelled even when callId is empty, although launchMain
                // then starts nothing.
                CallNotifications.cancelIncoming(this, callId)
                launchMain(callId, callerId, callerName, autoAccept = true, decline = false)
            }
            ACTION_DECLINE -> {
                CallNotifications.cancelIncoming(this, callId)
                // Decline через плагин (если engine уже поднят); иначе Dart из launchMain.
                val engine = FlutterEngineCache.getInstance().get("batiuchat_main_engine")
                // isExecutingDart requires the cached engine to be running Dart code, not merely
                // to exist; only then is the decline sent over the channel without opening any UI.
                if (engine != null && engine.dartExecutor.isExecutingDart) {
                    // No result callback is passed, so the outcome of the decline in Dart is not
                    // observed here.
                    MethodChannel(engine.dartExecutor.binaryMessenger, "batiuchat/call_actions")
                        .invokeMethod(
                            "decline",
                            mapOf(
                                "callId" to callId,
                                "callerId" to callerId,
                                "callerName" to callerName,
                            ),
                        )
                } else {
                    // Here MainActivity opens although the user declined. Across all callers in
                    // handle, autoAccept and decline are never both true.
                    launchMain(callId, callerId, callerName, autoAccept = false, decline = true)
                }
            }
        }
    }

    /**
     * Starts MainActivity with the call extras plus two flags telling it whether to accept or
     * decline. Both flags false means only show the call.
     */
    private fun launchMain(
        callId: String,
        callerId: String,
        callerName: String,
        autoAccept: Boolean,
        decline: Boolean,
    ) {
        // Without a call id there is nothing for MainActivity to act on, so no activity is
        // started.
        if (callId.isEmpty()) return
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("callId", callId)
            putExtra("callerId", callerId)
            putExtra("callerName", callerName)
            putExtra("autoAccept", autoAccept)
            putExtra("decline", decline)
            // SINGLE_TOP: если MainActivity уже сверху — интент придёт в onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
    }
}
