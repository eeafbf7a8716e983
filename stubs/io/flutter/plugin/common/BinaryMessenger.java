// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not part of this
// repository). It routes method calls in-process by channel name, with no codec: platform handlers
// answer calls from the Dart side, and the Dart side (a test or the start example) sets handlers
// for the calls that native code makes. As in Flutter, a call to Dart on a channel whose Dart
// handler is not set yet waits, in order, until the handler is set.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Runnable>> waiting = new ConcurrentHashMap<>();

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    /** The Dart side's handler for calls that native code makes on the channel; gets what waits. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
        List<Runnable> calls = handler == null ? null : waiting.remove(channel);
        if (calls != null) calls.forEach(Runnable::run);
    }

    void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        if (dartHandlers.containsKey(channel)) deliver(dartHandlers, channel, call, result);
        else waiting.computeIfAbsent(channel, c -> new ArrayList<>())
                .add(() -> deliver(dartHandlers, channel, call, result));
    }

    /** Calls the platform handler of the channel as Dart would. */
    public void invokePlatform(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(platformHandlers, channel, call, result);
    }

    /** The names of the channels made on this messenger. */
    public Set<String> channels() {
        return new TreeSet<>(channels);
    }

    void deliver(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
            MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        MethodChannel.Result reply = result != null ? result : new MethodChannel.Result() {
            @Override public void success(Object value) {}
            @Override public void error(String code, String message, Object details) {}
            @Override public void notImplemented() {}
        };
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(call, reply);
    }
}
