/*
 * Turns call-related push data into notification actions. onReceive reads the type and callId
 * extras and ignores the broadcast when either is missing or the id is empty. A call_ended push
 * records the id in CallEndedRegistry before cancelling the incoming notification, so a later
 * SHOW_INCOMING action for that call is dropped by CallActionActivity. An incoming_call push shows
 * the loud incoming notification unless Dart is already handling it, the same call is already
 * shown, or the push is marked silent. Any exception is logged and swallowed.
 */
package chat.batiu.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Обрабатывает data-push о звонках: `call_ended` гасит уведомление,
 * `incoming_call` показывает входящий звонок, если приложение не на экране.
 */
class CallPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val extras = intent.extras ?: return
            val type = extras.getString("type") ?: return
            val callId = extras.getString("callId") ?: return
            // Checked separately because an id that is present but empty passes the null checks
            // above.
            if (callId.isEmpty()) return

            // Звонок завершён — гасим уведомление.
            if (type == "call_ended") {
                Log.d("BatiuCall", "CallPushReceiver: FCM call_ended callId=$callId")
                // Отметка «завершён», которую проверяет CallActionActivity.
                CallEndedRegistry.INSTANCE.markEnded(context, callId)
                CallNotifications.cancelIncoming(context, callId)
                return
            }
            // Any type other than call_ended and incoming_call is ignored.
            if (type != "incoming_call") return

            // Приложение на экране и engine запущен — решает Dart.
            if (MainActivity.isResumed() && CallNotifications.engineRunning()) {
                Log.d(
                    "BatiuCall",
                    "CallPushReceiver: incoming_call $callId — приложение на экране, решает Dart",
                )
                return
            }

            // Уведомление для этого звонка уже показано — не дублируем.
            if (CallNotifications.currentIncomingCallId() == callId) return

            // Only the exact string "true" counts as silent; such a push is consumed and nothing
            // is shown.
            if (extras.getString("silent") == "true") {
                Log.d(
                    "BatiuCall",
                    "CallPushReceiver: incoming_call $callId silent — без уведомления и рингтона",
                )
                return
            }
            Log.d(
                "BatiuCall",
                "CallPushReceiver: FCM incoming_call callId=$callId → уведомление",
            )
            // isVideo is true when isVideo is "true" or callType is "video". A missing caller id
            // or name becomes an empty string, while a missing avatar stays null.
            CallNotifications.showIncoming(
                context,
                CallNotifications.Incoming(
                    callId = callId,
                    callerId = extras.getString("callerId").orEmpty(),
                    callerName = extras.getString("callerName").orEmpty(),
                    callerAvatar = extras.getString("callerAvatar"),
                    isVideo = extras.getString("isVideo") == "true" ||
                        extras.getString("callType") == "video",
                ),
                "loud",
            )
        } catch (e: Exception) {
            // Every failure in onReceive ends here, so a malformed push is only logged.
            Log.w("BatiuCall", "CallPushReceiver failed: $e")
        }
    }
}
