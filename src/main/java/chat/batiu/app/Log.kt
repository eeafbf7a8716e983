package chat.batiu.app

/**
 * App log: every line goes to android.util.Log and to NativeLogStore, which keeps the BatiuCall and
 * BatiuVoice tags for Dart's remote log (`diag` only while remote-log debugging is on).
 */
object Log {
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
        NativeLogStore.INSTANCE.append("diag", tag, msg, null)
    }

    @JvmOverloads
    fun w(tag: String, msg: String, e: Throwable? = null) {
        android.util.Log.w(tag, msg, e)
        NativeLogStore.INSTANCE.append("warn", tag, msg, e)
    }
}
