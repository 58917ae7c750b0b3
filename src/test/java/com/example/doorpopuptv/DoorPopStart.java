/*
 * Drives the whole app from a text script under Robolectric. It prepares a device with overlays,
 * notifications, granted permissions and a microphone, launches MainActivity, then plays the
 * script named by the dart system property one line at a time. A line is either a Dart-side action
 * (a channel call, a listener, a platform view, a key press, a wait) or a host command that
 * changes the fake device or starts a local WHEP or HLS server. After each line deliverStarts
 * launches whatever the app asked Android to start, and the fields carry the live activity,
 * created services and posted notifications across lines. At the end each visible window is drawn
 * to a PNG.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import whep.WhepServer;

/**
 * The start: launches MainActivity and the services as Android does, then plays the Dart side
 * from the script given with -Ddart=FILE (see the README), printing every reply, error, event and
 * platform call, and writes a PNG of each window on screen to target/screens/ at the end.
 * Not a test: surefire runs it only when named with -Dtest=DoorPopStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DoorPopStart {
    /**
     * The token the WHEP server is started with; script lines reach it as $TOKEN.
     */
    private static final String TOKEN = "demo-token";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Variables substitute replaces in the third word of each line: TOKEN from the start, WHEP and
     * HLS once those servers run.
     */
    private final Map<String, String> vars = new HashMap<>();
    /**
     * One controller per service class, so a repeated start reaches the same instance instead of
     * creating it again.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<android.app.Notification> posted = new ArrayList<>(); // shown ones, in posting order
    private ActivityController<MainActivity> activity;
    /**
     * Set by the destroy host command; deliverStarts then builds a fresh MainActivity instead of
     * handing a new intent to the destroyed one.
     */
    private boolean activityDestroyed;
    private WhepServer whep;
    private HttpServer hls;
    /**
     * Grows with each delivered service start, so every startCommand gets its own start id.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        String script = System.getProperty("dart");
        assertNotNull("run with -Ddart=FILE (a script relative to the project directory)", script);
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        // Sends Android log output to standard output, interleaved with the script's own printed
        // lines.
        ShadowLog.stream = System.out;
        vars.put("TOKEN", TOKEN);

        // The device before the script: overlays allowed, notifications on, permissions granted, a microphone.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));

        DartPlayer.reset();
        // Replaces the recorder reset() installed, so calls from the platform to Dart are printed
        // as they happen instead of collected.
        DartExecutor.platformCalls = (channel, method, args) ->
                System.out.println("-> platform " + channel + "." + method + " " + show(args));

        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Services the activity requested during setup are started before the first script line
        // runs.
        deliverStarts();
        DartPlayer.waitFor(50);
        try {
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // Brings posted in line with the notification manager before each line: dropped
                // notifications leave it and new ones are appended, so its last element is the
                // newest for the tap command.
                List<android.app.Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
                posted.retainAll(shown);
                shown.stream().filter(notification -> !posted.contains(notification)).forEach(posted::add);
                // An error reply or a failed assertion, such as a call timing out, is printed and
                // the script goes on; any other runtime failure stops the run, naming the script
                // line that caused it.
                try {
                    play(line);
                } catch (DartPlayer.DartError e) {
                    System.out.println("!! error " + e.code + ": " + e.message);
                } catch (AssertionError e) {
                    System.out.println("!! " + e.getMessage());
                } catch (RuntimeException e) {
                    throw new RuntimeException(script + ":" + (n + 1) + ": " + line, e);
                }
                // Starts are delivered after every line, since a call, key press or tap may ask
                // Android to start a service or MainActivity.
                deliverStarts();
            }
            DartPlayer.waitFor(50);
            screens();
        } finally {
            // The servers are stopped even when a line fails, so their ports are released when the
            // run ends.
            if (whep != null) whep.stop();
            if (hls != null) hls.stop(0);
        }
    }

    private void play(String line) throws Exception {
        // Splits into at most three words, so the third keeps its spaces and holds the JSON
        // arguments or host value; only that word goes through substitute.
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? substitute(words[2]) : null;
        switch (words[0]) {
            case "listen":
                String channel = words[1];
                // Listens on the Dart engine directly and prints each event, error and end of
                // stream, rather than collecting them as DartPlayer.listen does.
                FlutterEngine.dartEngine().getDartExecutor().listen(channel, new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        System.out.println("~~ event " + channel + ": " + show(event));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println("!! error " + code + ": " + message);
                    }

                    @Override
                    public void endOfStream() {
                        System.out.println("~~ event " + channel + ": end of stream");
                    }
                });
                return;
            case "view":
                // The size is printed after DartPlayer.view has waited for the view to be laid
                // out.
                View view = DartPlayer.view(words[1], rest == null ? null : Json.parse(rest));
                System.out.println("<- view " + words[1] + ": " + view.getWidth() + "x" + view.getHeight());
                return;
            case "wait":
                DartPlayer.waitFor(Long.parseLong(words[1]));
                return;
            case "press":
                press(words[1]);
                return;
            case "whep":
                // Starts a WHEP server with the token and two stream names, and keeps its base URL
                // as $WHEP for later lines.
                whep = WhepServer.start(TOKEN, "front-door", "garage");
                vars.put("WHEP", whep.baseUrl());
                System.out.println("<- whep: " + whep.baseUrl());
                return;
            case "hls":
                startHls();
                return;
            case "host":
                host(words[1], rest);
                return;
            default:
                // Any other first word is a channel name: the line must give channel, method and
                // optional JSON arguments, and the reply is printed.
                if (words.length < 2) throw new IllegalArgumentException("expected: channel method {json}");
                Object reply = DartPlayer.call(words[0], words[1], rest == null ? null : Json.parse(rest));
                System.out.println("<- " + words[0] + " " + words[1] + ": " + show(reply));
        }
    }

    private void host(String what, String value) {
        switch (what) {
            case "overlay":
                ShadowSettings.setCanDrawOverlays(Boolean.parseBoolean(value));
                break;
            case "notifications":
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(Boolean.parseBoolean(value));
                break;
            case "grant":
                // A value without a dot is a short name under android.permission, so RECORD_AUDIO
                // and android.permission.RECORD_AUDIO grant the same permission.
                shadowOf(app).grantPermissions(value.contains(".") ? value : "android.permission." + value);
                break;
            case "clock":
                // A value such as +5000 drops the plus and advances the clock 5000 ms, then the
                // main looper runs what came due.
                ShadowSystemClock.advanceBy(Duration.ofMillis(Long.parseLong(value.replace("+", ""))));
                shadowOf(Looper.getMainLooper()).idle();
                break;
            case "frames":
                // stallAll gets true only for the value stop, and false for any other value.
                org.webrtc.VideoTrack.stallAll("stop".equals(value));
                break;
            case "whep-upstream":
                whep.setUpstreamAudio(Boolean.parseBoolean(value));
                break;
            case "tap": // the viewer taps the newest notification
                try {
                    // The newest notification is the last in posted; with none posted, get(-1)
                    // throws and the run stops at this line.
                    posted.get(posted.size() - 1).contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "destroy":
                // Marks the activity destroyed so a later MainActivity start builds a new one, and
                // waits so work posted during destruction can run.
                activity.pause().stop().destroy();
                activityDestroyed = true;
                DartPlayer.waitFor(50);
                break;
            default:
                throw new IllegalArgumentException("unknown host command: " + what);
        }
    }

    /** Starts what the app asked Android to start: services (created once), and MainActivity (singleTop). */
    private void deliverStarts() {
        // Repeats until a whole pass starts nothing, because a started service or activity may
        // itself ask for further starts.
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                // A service class is created once; each later intent for it goes to the same
                // controller with the next start id.
                Class<? extends Service> type = classOf(intent).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Activities other than MainActivity, and intents without a component, are only
                // printed and do not count as progress for the loop.
                if (intent.getComponent() == null || classOf(intent) != MainActivity.class) {
                    System.out.println("-> activity " + intent);
                    continue;
                }
                more = true;
                if (activityDestroyed) {
                    activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
                    activityDestroyed = false;
                } else {
                    // A live MainActivity receives the intent through newIntent, as a singleTop
                    // activity would.
                    activity.newIntent(intent);
                }
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Resolves the intent's component class by name; a class that cannot be found becomes
            // an unchecked failure.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the key down and up through the focused window's input pipeline (D-pad moves focus there). */
    private static void press(String name) throws Exception {
        // The name is a key code suffix, so press DPAD_DOWN sends KEYCODE_DPAD_DOWN; unknown names
        // are refused.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        View target = null;
        // windows() lists bottom first, so the last shown focusable window found is the topmost
        // one.
        for (View root : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            boolean focusable = (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
            if (root.isShown() && focusable) target = root;
        }
        if (target == null) throw new IllegalStateException("no focusable window for " + name);
        // The window manager gives the top focusable window the focus; Robolectric does not for added windows.
        if (!target.hasWindowFocus()) {
            // Any other window holding focus loses it before the target gains it, so only one
            // window has focus at a time.
            for (View root : windows()) {
                if (root != target && root.hasWindowFocus()) windowFocus(root, false);
            }
            windowFocus(target, true);
        }
        // ViewRootImpl is a hidden class, so it is reached by reflection and the key events enter
        // through its dispatchInputEvent.
        Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(target);
        Method dispatch = viewRoot.getClass().getMethod("dispatchInputEvent", InputEvent.class);
        // Down and up share one timestamp; the short wait afterwards lets work posted by the key
        // run.
        long now = SystemClock.uptimeMillis();
        dispatch.invoke(viewRoot, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dispatch.invoke(viewRoot, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        DartPlayer.waitFor(20);
    }

    private static void windowFocus(View root, boolean focused) throws Exception {
        Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(root);
        viewRoot.getClass().getMethod("windowFocusChanged", boolean.class).invoke(viewRoot, focused);
        // The main looper runs after each focus change, so focus handlers see it before the key is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startHls() throws Exception {
        // Binds to a free loopback port; the chosen port goes into $HLS.
        hls = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-segment playlist ending with an end tag, so a player sees a finished two-second
        // clip.
        byte[] playlist = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.0,\nsegment0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
        hls.createContext("/clip.m3u8", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            exchange.sendResponseHeaders(200, playlist.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(playlist);
            }
        });
        byte[] segment = new byte[188 * 8]; // eight MPEG-TS packets' worth of bytes
        // Each 188-byte packet begins with the MPEG-TS sync byte 0x47 and is zero after it.
        for (int i = 0; i < segment.length; i += 188) segment[i] = 0x47;
        hls.createContext("/segment0.ts", exchange -> {
            exchange.sendResponseHeaders(200, segment.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(segment);
            }
        });
        hls.start();
        vars.put("HLS", "http://127.0.0.1:" + hls.getAddress().getPort() + "/clip.m3u8");
        System.out.println("<- hls: " + vars.get("HLS"));
    }

    /** Each window on screen (WindowManagerGlobal's root views and the activity's decor view) as a PNG. */
    /** The root views of the windows on screen, bottom first, as WindowManagerGlobal keeps them. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        // WindowManagerGlobal and its mViews field are hidden, so both are read by reflection; a
        // copy is returned so callers may change the list.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field field = global.getClass().getDeclaredField("mViews");
        field.setAccessible(true);
        return new ArrayList<>((List<View>) field.get(global));
    }

    private void screens() throws Exception {
        List<View> roots = windows();
        // The activity's decor view is put first when WindowManagerGlobal does not list it, and is
        // left out once the activity is destroyed.
        View decor = activityDestroyed ? null : activity.get().getWindow().getDecorView();
        if (decor != null && !roots.contains(decor)) roots.add(0, decor);
        File dir = new File("target/screens");
        dir.mkdirs();
        // PNGs left from an earlier run are deleted so the directory holds only this run's
        // windows.
        File[] old = dir.listFiles((d, name) -> name.endsWith(".png"));
        if (old != null) for (File f : old) f.delete();
        int n = 0;
        for (View root : roots) {
            // Windows with no size or not visible are skipped, since a bitmap needs a positive
            // width and height.
            if (root.getWidth() <= 0 || root.getHeight() <= 0 || root.getVisibility() != View.VISIBLE) continue;
            String name = root == decor ? "MainActivity" : windowName(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Files are numbered in drawing order, bottom window first, for example
            // 01-MainActivity.png.
            File file = new File(dir, String.format("%02d-%s.png", ++n, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen " + file + " " + root.getWidth() + "x" + root.getHeight());
        }
    }

    private static String windowName(View root) {
        CharSequence title = root.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() : null;
        // Uses the window title, or the view's class name when there is none, turning each run of
        // characters outside letters, digits, underscore, dot and dash into one underscore.
        String name = title != null && title.length() > 0 ? title.toString() : root.getClass().getSimpleName();
        return name.replaceAll("[^A-Za-z0-9_.-]+", "_");
    }

    private String substitute(String text) {
        // Only a dollar sign followed by capitals and underscores is a variable; an unknown one,
        // such as $OTHER, is left as written.
        Matcher m = Pattern.compile("\\$([A-Z_]+)").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // quoteReplacement keeps a dollar sign or backslash in a value from being read as a
            // group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(vars.getOrDefault(m.group(1), m.group())));
        }
        return m.appendTail(out).toString();
    }

    /** A reply or event, JSON-like, long strings and byte arrays abbreviated. */
    private static String show(Object value) {
        if (value instanceof String) {
            String s = (String) value;
            // Strings over 120 characters are cut to 120 and followed by their full length.
            return "\"" + (s.length() > 120 ? s.substring(0, 120) + "...(" + s.length() + " chars)" : s) + "\"";
        }
        if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(", ");
                // Keys are shown as quoted strings whatever their type.
                out.append(show(String.valueOf(e.getKey()))).append(": ").append(show(e.getValue()));
            }
            return out.append("}").toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(", ");
                out.append(show(item));
            }
            return out.append("]").toString();
        }
        return String.valueOf(value);
    }

    /** Reads JSON into Map/List/String/Integer/Long/Double/Boolean/null, as the codec delivers Dart values. */
    static final class Json {
        /**
         * Position of the next unread character; every reader advances it past what it consumed.
         */
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            // Trailing whitespace is allowed, but anything else after the first value is an error.
            json.skip();
            if (json.at != text.length()) throw json.fail("end of input");
            return value;
        }

        private Object value() {
            skip();
            if (at >= text.length()) throw fail("a value");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                // An empty object or array returns right after its opening bracket; otherwise
                // members are read until no comma follows.
                if (peek('}')) return map;
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    // A repeated key replaces the earlier value but keeps its first position in
                    // the map.
                    map.put(key, value());
                    skip();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    skip();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            // Literals are matched by prefix, so trueish reads true and then fails on the
            // characters that follow.
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            // Collects any run of number characters without checking its shape; Long.parseLong or
            // Double.parseDouble then rejects a malformed one.
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw fail("a value");
            if (number.matches("-?\\d+")) {
                long n = Long.parseLong(number);
                // Integers that fit an int come back as Integer and larger ones as Long, as the
                // channel codec delivers them: 5 gives Integer 5, 3000000000 gives Long.
                return n == (int) n ? (Object) (int) n : (Object) n;
            }
            return Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (at < text.length() && text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        // A backslash-u escape reads exactly four hex digits into one char; any
                        // other escaped character, such as a quote or slash, stands for itself.
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            // An unterminated string fails here, because the loop stopped at the end of the text.
            expect('"');
            return out.toString();
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        /**
         * Consumes the character only when it matches, so callers can test for an optional comma
         * or closing bracket.
         */
        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw fail("'" + c + "'");
        }

        private IllegalArgumentException fail(String expected) {
            // The message gives the position and the whole text, so a bad script argument can be
            // found.
            return new IllegalArgumentException("JSON: expected " + expected + " at " + at + " in " + text);
        }
    }
}
