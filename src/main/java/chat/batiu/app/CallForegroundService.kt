/*
 * Keeps an ongoing call visible as a notification and, when possible, as a foreground service.
 * Callers report state through update, which stores it in the shared last field and posts
 * scheduleFlush on the main looper. flush then either renews the notification of a service that is
 * already running, or starts the service. onStartCommand then promotes the service to the
 * foreground with a notification built from last. If the service cannot start or cannot enter the
 * foreground, postPlain shows the same notification without a service. Every path uses
 * notification id 990101, so stop can cancel whichever one was posted.
 */
package chat.batiu.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service for an ongoing call.
 *
 * Активный звонок хранится в [last]; [flush] стартует/обновляет сервис и
 * нотификацию из этого состояния. Обновления троттлятся [MIN_INTERVAL_MS].
 */
class CallForegroundService : Service() {

    /**
     * Nothing binds to this service; it is controlled only through start and stop calls from the
     * companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * onStartCommand reads last when it runs, not the intent, so a start that arrives after stop
     * finds null and shuts down.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ongoing = last
        // Even when shutting down, startForeground is called first with a placeholder
        // notification, because a service started through startForegroundService must enter the
        // foreground before it stops.
        if (ongoing == null) {
            // Звонок уже снесён — погасить случайный перезапуск сервиса.
            startForegroundCompat(
                CallNotifications.buildOngoing(
                    this,
                    CallNotifications.Ongoing("outgoing", "", null, 0, false),
                ),
                typed = false,
            )
            stopSelfCompat()
            return START_NOT_STICKY
        }
        // typed=true asks for microphone or phone-call service types on newer releases; the result
        // tells whether any attempt succeeded.
        val foreground = startForegroundCompat(
            CallNotifications.buildOngoing(this, ongoing),
            typed = true,
        )
        if (!foreground) {
            // Не удалось стать foreground — показываем обычное уведомление.
            stopSelfCompat()
            postPlain(this, ongoing)
            return START_NOT_STICKY
        }
        // running is set only after the foreground start succeeds; flush relies on it to update
        // the notification in place instead of starting the service again.
        running = true
        return START_NOT_STICKY
    }

    /**
     * Tries each candidate type in order and returns true at the first startForeground that does
     * not throw. If all of them throw, or no types apply (typed false or below Q), a last untyped
     * startForeground is tried, and the method returns false only if that also throws. Example: on
     * R and later, if microphone plus phone call is refused, microphone alone is tried next, then
     * phone call alone.
     */
    private fun startForegroundCompat(notification: Notification, typed: Boolean): Boolean {
        val types = mutableListOf<Int>()
        if (typed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Типы пробуются по порядку: микрофон + звонок, только микрофон, только звонок.
            types += listOf(
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
            )
        } else if (typed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            types += ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        }
        for (type in types) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceCompat.startForeground(
                        this,
                        990101,
                        notification,
                        type,
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceCompat.startForeground(
                        this,
                        990101,
                        notification,
                        type,
                    )
                } else {
                    startForeground(990101, notification)
                }
                Log.d(TAG, "CallForegroundService: startForeground type=$type")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "CallForegroundService: startForeground type=$type failed: $e")
            }
        }
        // The untyped attempt also covers a typed request in which every type was rejected.
        return try {
            startForeground(990101, notification)
            true
        } catch (e: Exception) {
            Log.w(TAG, "CallForegroundService: startForeground failed: $e")
            false
        }
    }

    /**
     * Removes the notification together with the foreground state and clears running before
     * stopSelf, so the next flush starts the service again instead of only notifying.
     */
    private fun stopSelfCompat() {
        try {
            // Errors from stopForeground are ignored so that running is still cleared and stopSelf
            // still runs.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        running = false
        stopSelf()
    }

    override fun onDestroy() {
        // Clearing running here makes a later flush start a new service rather than renew the
        // notification of a destroyed one.
        running = false
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BatiuCall"
        /**
         * Minimum gap between two flushes, measured in uptimeMillis. Example: with lastPostAt at
         * 1000 and an update at 1100, the flush waits 1000 + 400 − 1100 = 300 ms.
         */
        private const val MIN_INTERVAL_MS = 400L
        /** Задержка повторной публикации после смены состояния. */
        private const val CONFIRM_DELAY_MS = 1_500L

        /** Текущее состояние звонка — источник правды для нотификации. */
        @Volatile
        private var last: CallNotifications.Ongoing? = null

        /**
         * Readable from outside but set only inside this class; it is true only between a
         * successful foreground start and stop, stopSelfCompat or onDestroy.
         */
        @Volatile
        var running: Boolean = false
            private set

        /**
         * scheduleFlush and flush always run as callbacks on this handler, that is, on the main
         * thread.
         */
        private val main = Handler(Looper.getMainLooper())

        /** Контекст приложения для обновлений нотификации. */
        private var appContext: Context? = null

        /**
         * Starts at zero, so the first update is flushed without delay once uptime exceeds
         * MIN_INTERVAL_MS.
         */
        private var lastPostAt: Long = 0L
        /**
         * State of the last flushed call; a difference from the new state triggers the
         * confirmation repost. stop resets it to null, so the first flush after a new call counts
         * as a change.
         */
        private var lastPostedState: String? = null
        /**
         * True while a delayed flush is pending, so repeated updates collapse into one flush that
         * reads the newest last.
         */
        private var flushScheduled = false

        /** Обновить состояние; пост в UI-поток и применить с троттлингом. */
        fun update(context: Context, ongoing: CallNotifications.Ongoing) {
            // last is written at once on the caller's thread and only the flush is deferred, so
            // the notification shows whatever state is latest when the flush runs.
            last = ongoing
            appContext = context.applicationContext
            // Posting instead of calling directly keeps scheduleFlush on the main thread whatever
            // thread update is called from.
            main.post { scheduleFlush() }
        }

        /** Завершить звонок: погасить нотификацию и сервис. */
        fun stop(context: Context) {
            // Clearing last first makes any pending flush or confirmation repost return early, and
            // makes a late onStartCommand shut down.
            last = null
            running = false
            lastPostedState = null
            // Reset on the main thread so the next update after stop can schedule a flush again.
            main.post { flushScheduled = false }
            try {
                context.stopService(Intent(context, CallForegroundService::class.java))
            } catch (_: Exception) {
            }
            try {
                // Cancelled separately because a notification from postPlain has no service whose
                // stop would remove it.
                NotificationManagerCompat.from(context)
                    .cancel(990101)
            } catch (_: Exception) {
            }
        }

        private fun scheduleFlush() {
            // A pending flush reads last when it fires, so further calls before then add nothing.
            if (flushScheduled) return
            val now = SystemClock.uptimeMillis()
            // coerceAtLeast(0) makes the flush immediate when more than MIN_INTERVAL_MS has passed
            // since lastPostAt.
            val delay = (lastPostAt + MIN_INTERVAL_MS - now).coerceAtLeast(0)
            flushScheduled = true
            main.postDelayed({ flushScheduled = false; flush() }, delay)
        }

        private fun flush() {
            val ctx = appContext ?: return
            val ongoing = last ?: return
            lastPostAt = SystemClock.uptimeMillis()
            // Example: going from "outgoing" to a different state posts now and schedules one more
            // post 1500 ms later; a flush that keeps the same state schedules none.
            val stateChanged = ongoing.state != lastPostedState
            lastPostedState = ongoing.state
            if (stateChanged) {
                // После смены состояния публикуем нотификацию ещё раз через CONFIRM_DELAY_MS.
                main.postDelayed(
                    {
                        // The repost is skipped if stop ran in the meantime. It goes through
                        // scheduleFlush, so the throttle still applies.
                        if (last != null) {
                            scheduleFlush()
                        }
                    },
                    CONFIRM_DELAY_MS,
                )
            }
            // While the service is in the foreground, notifying under its id replaces its
            // notification; if that throws, the code falls through to starting the service.
            if (running) {
                try {
                    NotificationManagerCompat.from(ctx)
                        .notify(null, 990101, CallNotifications.buildOngoing(ctx, ongoing))
                    Log.d(TAG, "CallForegroundService: уведомление разговора state=${ongoing.state}")
                    return
                } catch (e: Exception) {
                    Log.w(TAG, "CallForegroundService: update failed: $e")
                }
            }
            val intent = Intent(ctx, CallForegroundService::class.java)
            val started = try {
                // From API 26 startForegroundService is used, which obliges onStartCommand to call
                // startForeground soon; onStartCommand does so on every path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(ctx, intent)
                } else {
                    ctx.startService(intent)
                }
                true
            } catch (e: Exception) {
                Log.w(TAG, "CallForegroundService: start failed, plain notification: $e")
                false
            }
            // The plain notification is shown only when starting the service threw.
            if (!started) postPlain(ctx, ongoing)
        }

        /**
         * Обычная нотификация разговора без foreground-сервиса.
         */
        private fun postPlain(ctx: Context, ongoing: CallNotifications.Ongoing) {
            // A failure here is only logged, and no notification is shown for the call.
            try {
                NotificationManagerCompat.from(ctx)
                    .notify(null, 990101, CallNotifications.buildOngoing(ctx, ongoing))
            } catch (e: Exception) {
                Log.w(TAG, "CallForegroundService: plain notification failed: $e")
            }
        }
    }
}
