/*
 * Watches the proximity sensor during a voice call and reports covered/uncovered state and headset
 * presence to Dart over the `batiuchat/proximity` method channel. A Dart `start` call registers
 * the sensor listener and, if no headset is connected, takes a `PROXIMITY_SCREEN_OFF` wake lock;
 * `stop` undoes both. Each near/far transition re-checks the headset, takes or releases the lock
 * to match, then posts a `proximity` call to Dart on the main looper. The fields `active`,
 * `lastNear` and `wakeLock` are shared by these paths, and `active` makes repeated `start` or
 * `stop` calls no-ops.
 */
package chat.batiu.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Датчик приближения во время голосового звонка. По каналу
// batiuchat/proximity сообщает «заслонено»/гарнитуру и, пока
// гарнитуры нет, держит PROXIMITY_SCREEN_OFF wake-lock.
class ProximityMonitor(
        private val context: Context,
        messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, SensorEventListener {

    /**
     * The handler is attached during construction, so `start` and `stop` calls from Dart are
     * accepted as soon as the object exists.
     */
    private val channel: MethodChannel = MethodChannel(messenger, CHANNEL).also {
        it.setMethodCallHandler(this)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val sensorManager: SensorManager? =
            context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? =
            sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var active = false
    /**
     * Null means no reading since `start`, so the first reading is never equal to it and is always
     * reported.
     */
    private var lastNear: Boolean? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // Типы устройств вывода, которые считаются гарнитурой.
    private val headsetTypes: Set<Int> = buildSet {
        add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(AudioDeviceInfo.TYPE_BLE_HEADSET)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                start()
                // Without a sensor, `start` returns early but the reply is still sent, for example
                // `{available=false, headset=true}`, and no readings follow.
                result.success(
                        mapOf(
                                "available" to (sensor != null),
                                "headset" to hasHeadset(),
                        )
                )
            }
            "stop" -> {
                stop()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun start() {
        if (active) return
        val sm = sensorManager
        val s = sensor
        // Нет сенсора — ничего не включаем.
        if (sm == null || s == null) return
        active = true
        // Clearing `lastNear` here makes the first reading after a restart be reported even if it
        // matches the state before `stop`.
        lastNear = null
        sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL)
        // С гарнитурой экран не гасим.
        if (!hasHeadset()) acquireWakeLock()
        Log.d(TAG, "proximity start wakeLock=${wakeLock?.isHeld == true}")
    }

    fun stop() {
        if (!active) return
        active = false
        lastNear = null
        try {
            sensorManager?.unregisterListener(this)
        } catch (_: Exception) {
        }
        releaseWakeLock()
        Log.d(TAG, "proximity stop")
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active) return
        // A reading with no values is dropped and leaves `lastNear` unchanged.
        val distance = event.values.firstOrNull() ?: return
        // «Заслонено» — ближе максимума датчика и ближе 5 см;
        // реагируем только на смену состояния.
        val near = distance < event.sensor.maximumRange && distance < 5f
        if (near == lastNear) return
        lastNear = near
        val headset = hasHeadset()
        // Repeated transitions do not stack locks, because `acquireWakeLock` returns early while a
        // lock is already held.
        if (headset) releaseWakeLock() else acquireWakeLock()
        // В канал — только с главного потока; ошибки вызова глушим.
        mainHandler.post {
            try {
                notifyProximity(near, headset)
            } catch (_: Exception) {
            }
        }
    }

    private fun notifyProximity(near: Boolean, headset: Boolean) {
        channel.invokeMethod(
                "proximity",
                mapOf("near" to near, "headset" to headset),
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Any failure, or a missing `AudioManager`, counts as no headset, which leads to the
     * screen-off lock being taken.
     */
    private fun hasHeadset(): Boolean {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any {
                headsetTypes.contains(it.type)
            } == true
        } catch (_: Exception) {
            false
        }
    }

    private fun acquireWakeLock() {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        // Уровень PROXIMITY_SCREEN_OFF поддерживается не на всех устройствах.
        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        // This check stops a held lock from being overwritten, which would leave it without a
        // reference through which it could be released.
        if (wakeLock?.isHeld == true) return
        try {
            wakeLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "batiuchat:voice_proximity",
            ).apply {
                // Because the lock is not reference-counted, a single `release` frees it however
                // many times it was acquired.
                setReferenceCounted(false)
                // Страховка: без явного снятия отпустится через 30 минут.
                acquire(30 * 60 * 1000L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "proximity wakelock failed: $e")
        }
    }

    private fun releaseWakeLock() {
        val lock = wakeLock ?: return
        // The field is cleared before `release`, so even if `release` throws, the next acquire
        // builds a new lock.
        wakeLock = null
        try {
            // With this flag the screen stays off until the sensor no longer reports an object
            // nearby.
            if (lock.isHeld) lock.release(
                    PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY,
            )
        } catch (_: Exception) {
        }
    }

    companion object {
        const val CHANNEL = "batiuchat/proximity"
        private const val TAG = "BatiuVoice"

        /**
         * This exposes the same `proximity` channel message to Java callers as a static method.
         */
        @JvmStatic
        fun notifyProximity(monitor: ProximityMonitor, near: Boolean, headset: Boolean) =
                monitor.notifyProximity(near, headset)
    }
}
