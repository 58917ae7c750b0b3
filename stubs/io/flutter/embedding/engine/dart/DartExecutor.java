// Stand-in for io.flutter.embedding.engine.dart.DartExecutor (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One engine's channels. The platform side registers handlers through MethodChannel/EventChannel;
 * the Dart side is {@link #call}, {@link #listen} and {@link #platformCalls}. Once the engine is
 * destroyed nothing is delivered either way.
 */
public final class DartExecutor implements BinaryMessenger {
    /** Receives every MethodChannel.invokeMethod of a live engine, as Dart would. */
    public interface PlatformCallListener {
        void onCall(String channel, String method, Object arguments);
    }

    public static volatile PlatformCallListener platformCalls;

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile boolean executingDart;
    private volatile boolean destroyed;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    public boolean isExecutingDart() {
        return executingDart && !destroyed;
    }

    /** Called by FlutterEngine.destroy(). */
    public void destroy() {
        destroyed = true;
        methodHandlers.clear();
        streamHandlers.clear();
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (destroyed) return;
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (destroyed) return;
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    public void invokeFromPlatform(String channel, String method, Object arguments) {
        PlatformCallListener listener = platformCalls;
        if (!destroyed && listener != null) listener.onCall(channel, method, arguments);
    }

    /**
     * Dart calls channel.method(arguments); the handler runs on the calling thread and its reply
     * (from any thread, once) reaches reply. No handler: notImplemented. A handler that throws
     * answers error("error", message), as Flutter does.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        if (destroyed) return;
        MethodChannel.Result once = new OnceResult(reply);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            once.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), once);
        } catch (RuntimeException e) {
            Log.e("DartExecutor", "Uncaught exception in " + channel + " " + method, e);
            once.error("error", e.getMessage(), null);
        }
    }

    /** Dart listens to channel: the stream handler's onListen gets a sink that forwards to events. */
    public void listen(String channel, EventChannel.EventSink events) {
        if (destroyed) return;
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("MissingPluginException", "No stream handler on channel " + channel, null);
            return;
        }
        handler.onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                if (!destroyed) events.success(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (!destroyed) events.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void endOfStream() {
                if (!destroyed) events.endOfStream();
            }
        });
    }

    private final class OnceResult implements MethodChannel.Result {
        private final MethodChannel.Result reply;
        private final AtomicBoolean done = new AtomicBoolean();

        OnceResult(MethodChannel.Result reply) {
            this.reply = reply;
        }

        private boolean deliver() {
            if (!done.compareAndSet(false, true)) throw new IllegalStateException("Reply already submitted");
            return !destroyed;
        }

        @Override
        public void success(Object result) {
            if (deliver()) reply.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (deliver()) reply.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            if (deliver()) reply.notImplemented();
        }
    }

    public static final class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
