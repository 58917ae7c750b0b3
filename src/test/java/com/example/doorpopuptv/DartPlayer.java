package com.example.doorpopuptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Dart side through the Flutter stand-in: calls channel methods on the engine that runs
 * Dart, listens to event channels, records what the platform invokes and creates platform views.
 * Waiting lets Robolectric's paused main looper run as much fake time as real time passes, so
 * worker threads (HTTP, WebRTC stand-in) make progress too.
 */
public final class DartPlayer {
    private static final long CALL_TIMEOUT_MS = 20_000;
    private static final long STEP_MS = 5;
    private static final List<Object[]> platformCalls = new CopyOnWriteArrayList<>();
    private static volatile int generation;
    private static int nextViewId;

    static {
        reset();
    }

    private DartPlayer() {
    }

    /** What Dart gets for a result.error(...) or a notImplemented() reply. */
    public static final class DartError extends RuntimeException {
        public final String code;
        public final String message;
        public final Object details;

        DartError(String code, String message, Object details) {
            super(code + ": " + message);
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    /** Calls channel.method(args) and waits for the reply; an error reply is thrown as DartError. */
    public static Object call(String channel, String method, Object args) {
        Object[] reply = new Object[1];
        boolean[] done = new boolean[1];
        engine().getDartExecutor().call(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                answer(new DartError(code, message, details));
            }

            @Override
            public void notImplemented() {
                answer(new DartError("notImplemented",
                        "No implementation found for method " + method + " on channel " + channel, null));
            }

            private void answer(Object value) {
                synchronized (reply) {
                    reply[0] = value;
                    done[0] = true;
                }
            }
        });
        if (!waitUntil(() -> { synchronized (reply) { return done[0]; } }, CALL_TIMEOUT_MS)) {
            throw new AssertionError("No reply to " + channel + " " + method);
        }
        synchronized (reply) {
            if (reply[0] instanceof DartError) throw (DartError) reply[0];
            return reply[0];
        }
    }

    /** Subscribes to an event channel; the list fills as events arrive (errors as DartError). */
    public static List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        int subscribed = generation;
        engine().getDartExecutor().listen(channel, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                if (generation == subscribed) events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                if (generation == subscribed) events.add(new DartError(code, message, details));
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    /** {channel, method, arguments} of every call the platform sent to Dart since reset(). */
    public static List<Object[]> platformCalls() {
        return platformCalls;
    }

    /**
     * Creates a platform view as Dart does. The engine embeds it in its activity's content; without
     * an activity it is shown in a window of its own. Returns it laid out.
     */
    public static View view(String viewType, Object args) {
        View view = engine().getPlatformViewsController().createView(viewType, ++nextViewId, args, null).getView();
        if (view.getParent() == null) {
            Context app = RuntimeEnvironment.getApplication();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
            app.getSystemService(WindowManager.class).addView(view, params);
        }
        waitFor(50);
        return view;
    }

    /** Lets ms of fake main-looper time pass while worker threads run for as long in real time. */
    public static void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long left = ms; left > 0; left -= STEP_MS) {
            step(Math.min(STEP_MS, left));
        }
    }

    /** Waits as waitFor does until condition holds or timeoutMs passed; returns the condition. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long left = timeoutMs; !condition.getAsBoolean(); left -= STEP_MS) {
            if (left <= 0) return false;
            step(STEP_MS);
        }
        return true;
    }

    /** Forgets recorded platform calls and stops filling the lists of earlier listen() calls. */
    public static void reset() {
        generation++;
        platformCalls.clear();
        DartExecutor.platformCalls = (channel, method, args) -> platformCalls.add(new Object[] {channel, method, args});
    }

    private static void step(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static FlutterEngine engine() {
        FlutterEngine engine = FlutterEngine.dartEngine();
        if (engine == null) throw new IllegalStateException("No Flutter engine runs Dart");
        return engine;
    }
}
