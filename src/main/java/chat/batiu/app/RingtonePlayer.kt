package chat.batiu.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager

// Рингтон и вибрация входящего звонка. Вся работа идёт на главном
// потоке; если stop() не пришёл, звонок гасится через 60 с.
object RingtonePlayer {
    private const val TAG = "BatiuCall"

    private var player: MediaPlayer? = null
    private var vibrating = false
    private var appContextForVibrator: Context? = null

    private val ringAttributes: AudioAttributes =
            AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

    /** Пишется только на главном потоке, читается с любого. */
    @Volatile
    var currentCallId: String? = null
        private set

    fun isRinging(): Boolean = currentCallId != null

    fun start(context: Context, callId: String, reason: String) {
        // stopOnMain treats an empty id as "any call", so a ring under an empty id could not be
        // stopped on its own.
        if (callId.isEmpty()) return
        val app = context.applicationContext
        main.post { startOnMain(app, callId, reason) }
    }

    private fun startOnMain(context: Context, callId: String, reason: String) {
        // Тот же звонок уже звонит — не перезапускаем.
        if (currentCallId == callId) return
        if (CallEndedRegistry.INSTANCE.isEnded(context, callId)) {
            Log.d(TAG, "ringtone start skipped: $callId уже завершён ($reason)")
            return
        }
        // Звонит другой звонок — сначала гасим его.
        currentCallId?.let { stopOnMain(null, "replaced by $callId") }
        currentCallId = callId
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val ringerMode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // An UNKNOWN filter counts as no Do Not Disturb, so the phone rings when the filter cannot
        // be read.
        val dndActive = nm != null &&
                nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        // Звук — только в обычном режиме звонка и вне «Не беспокоить».
        val playSound = !dndActive && ringerMode == AudioManager.RINGER_MODE_NORMAL
        // Silent mode gives neither sound nor vibration.
        val vibrateOk = !dndActive && when (ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> vibrateWhenRinging(context)
            AudioManager.RINGER_MODE_VIBRATE -> true
            else -> false
        }
        Log.d(TAG, "ringtone start callId=$callId reason=$reason ringerMode=$ringerMode dnd=$dndActive sound=$playSound vibrate=$vibrateOk")
        if (playSound) startSound(context)
        if (vibrateOk) startVibration(context)
        // Страховочный стоп; сработает, только если звонит всё тот же звонок.
        // Pending timeouts are never cancelled; each one only compares the id. Example: A starts
        // at 0 s and is replaced by B at 10 s. A's check at 60 s finds B and does nothing, and B's
        // check fires at 70 s.
        main.postDelayed({ onSafetyTimeout(callId) }, 60_000L)
    }

    private fun onSafetyTimeout(expectedCallId: String) {
        if (currentCallId == expectedCallId) stopOnMain(expectedCallId, "safety_timeout")
    }

    private fun startSound(context: Context) {
        // Сначала свой ресурс, при ошибке — системная мелодия.
        val candidates = listOfNotNull(
                Uri.parse("android.resource://${context.packageName}/${R.raw.ringtone}"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
        )
        for (uri in candidates) {
            var mp: MediaPlayer? = null
            try {
                mp = MediaPlayer()
                mp.setAudioAttributes(ringAttributes)
                mp.setDataSource(context, uri)
                mp.isLooping = true
                mp.prepare()
                mp.start()
                // The first URI that plays wins. If none plays, the call still counts as ringing,
                // with vibration only.
                player = mp
                return
            } catch (e: Exception) {
                mp?.release()
                Log.w(TAG, "ringtone: не удалось проиграть $uri: $e")
            }
        }
    }

    private fun startVibration(context: Context) {
        try {
            // The application context is saved because stop gets no context to cancel with.
            appContextForVibrator = context
            val vibrator = vibrator(context)
            if (!vibrator.hasVibrator()) return
            // Пауза, импульс, пауза — по кругу до cancel.
            val pattern = longArrayOf(0, 700, 500)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(NotificationHelper.createWaveformEffect(pattern), ringAttributes)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, 0, ringAttributes)
            }
            vibrating = true
        } catch (e: Exception) {
            Log.w(TAG, "ringtone: вибрация не удалась: $e")
        }
    }

    /** callId == null или пустой — гасит любой текущий звонок. */
    fun stop(callId: String?, reason: String) {
        main.post { stopOnMain(callId, reason) }
    }

    private fun stopOnMain(callId: String?, reason: String) {
        val current = currentCallId ?: return
        // Чужой callId текущий звонок не гасит.
        if (callId != null && callId.isNotEmpty() && callId != current) return
        Log.d(TAG, "ringtone stop callId=$current reason=$reason")
        // The id is cleared first, so isRinging() is false even while teardown is still running.
        currentCallId = null
        stopInternal()
    }

    private fun stopInternal() {
        player?.run {
            try { stop() } catch (_: Exception) {}
            try { release() } catch (_: Exception) {}
        }
        player = null
        if (vibrating) {
            vibrating = false
            try {
                val ctx = appContextForVibrator
                if (ctx != null) vibrator(ctx).cancel()
            } catch (_: Exception) {}
        }
    }

    private fun vibrateWhenRinging(context: Context): Boolean {
        return try {
            android.provider.Settings.System.getInt(
                    context.contentResolver, "vibrate_when_ringing", 1
            ) != 0
        } catch (_: Exception) {
            true
        }
    }

    private fun vibrator(context: Context): Vibrator {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    private val main = Handler(Looper.getMainLooper())
}
