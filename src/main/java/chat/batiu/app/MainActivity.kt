package chat.batiu.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter screen. It caches its engine for the notification code, registers the native
 * channels and hands notification taps (CallActionActivity's extras) to Dart.
 */
class MainActivity : FlutterActivity() {
    private var proximity: ProximityMonitor? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "batiuchat/full_screen_intent").setMethodCallHandler(MainMethodCallListener(this, 0))
        MethodChannel(messenger, "batiuchat/call_screen").setMethodCallHandler(MainMethodCallListener(this, 1))
        MethodChannel(messenger, "batiuchat/native_test").setMethodCallHandler(MainMethodCallListener(this, 2))
        MethodChannel(messenger, "batiuchat/call_notifications")
            .setMethodCallHandler(ContextMethodCallListener(applicationContext))
        MethodChannel(messenger, BrowserDownloadsBridge.CHANNEL_NAME)
            .setMethodCallHandler(BrowserDownloadsBridge(applicationContext))
        proximity = ProximityMonitor(this, messenger)
        AudioOutputsMonitor.INSTANCE.attach(this, messenger)
        MethodChannel(messenger, NativeLogStore.CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "drain") result.success(NativeLogStore.INSTANCE.drain()) else result.notImplemented()
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        proximity?.stop()
        FlutterEngineCache.getInstance().remove(ENGINE_ID)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleCallIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleCallIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /** Hands a notification tap, as CallActionActivity put it in the intent, to Dart. */
    private fun handleCallIntent(intent: Intent?) {
        if (intent == null) return
        val channel by lazy { MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "batiuchat/call_actions") }
        if (intent.getBooleanExtra("openCallScreen", false)) {
            channel.invokeMethod("openCallScreen", null)
            return
        }
        val callId = intent.getStringExtra("callId").orEmpty()
        if (callId.isEmpty()) return
        val method = when {
            intent.getBooleanExtra("autoAccept", false) -> "accept"
            intent.getBooleanExtra("decline", false) -> "decline"
            else -> "incoming"
        }
        Log.d(TAG, "MainActivity: $method callId=$callId")
        channel.invokeMethod(
            method,
            mapOf(
                "callId" to callId,
                "callerId" to intent.getStringExtra("callerId").orEmpty(),
                "callerName" to intent.getStringExtra("callerName").orEmpty(),
            ),
        )
    }

    companion object {
        private const val TAG = "BatiuCall"
        const val ENGINE_ID = "batiuchat_main_engine"

        @Volatile
        private var resumed = false

        // Not @JvmStatic: Activity already has a final isResumed().
        fun isResumed(): Boolean = resumed

        @JvmStatic
        fun handleFullScreenIntentCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "canUseFullScreenIntent" -> result.success(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent(),
                )
                "openFullScreenIntentSettings" -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return result.success(false)
                    val started = try {
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                                .setData(Uri.parse("package:${activity.packageName}")),
                        )
                        true
                    } catch (e: Exception) {
                        Log.w(TAG, "openFullScreenIntentSettings failed: $e")
                        false
                    }
                    result.success(started)
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleCallScreenFlagsCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            when (call.method) {
                "enable" -> activity.window.addFlags(flags)
                "disable" -> activity.window.clearFlags(flags)
                else -> return result.notImplemented()
            }
            result.success(null)
        }

        @JvmStatic
        fun handleNativeTestCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "log" -> {
                    Log.w(TAG, call.argument<String>("message").orEmpty())
                    result.success(null)
                }
                "crash" -> {
                    result.success(null)
                    Handler(Looper.getMainLooper()).post { throw RuntimeException("native_test crash") }
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleCallNotificationsCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
            val callId = call.argument<String>("callId")
            if (callId == null && call.method in listOf("showIncoming", "cancelIncoming", "markEnded")) {
                return result.error("bad_args", "callId required", null)
            }
            when (call.method) {
                "showIncoming" -> CallNotifications.showIncoming(
                    context,
                    CallNotifications.Incoming(
                        callId = callId!!,
                        callerId = call.argument<String>("callerId").orEmpty(),
                        callerName = call.argument<String>("callerName").orEmpty(),
                        callerAvatar = call.argument<String>("callerAvatar"),
                        isVideo = call.argument<Boolean>("isVideo") == true,
                    ),
                    call.argument<String>("mode") ?: "loud",
                )
                "cancelIncoming" -> CallNotifications.cancelIncoming(context, callId!!)
                "markEnded" -> {
                    CallEndedRegistry.INSTANCE.markEnded(context, callId!!)
                    CallNotifications.cancelIncoming(context, callId)
                }
                "updateOngoing" -> CallForegroundService.update(
                    context,
                    CallNotifications.Ongoing(
                        state = call.argument<String>("state") ?: "outgoing",
                        title = call.argument<String>("title").orEmpty(),
                        callId = callId,
                        connectedAt = call.argument<Number>("connectedAt")?.toLong() ?: 0L,
                        speakerOn = call.argument<Boolean>("speakerOn") == true,
                    ),
                )
                "stopOngoing" -> CallForegroundService.stop(context)
                "logAudioState" -> AudioOutputsMonitor.INSTANCE.logAudioState(context, call.argument<String>("tag").orEmpty())
                else -> return result.notImplemented()
            }
            result.success(null)
        }
    }
}
