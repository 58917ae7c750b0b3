package com.example.doorpopuptv;

import android.view.View;
import android.view.ViewGroup;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

/** What the player tests share: the app start, event states, view lookups and a local HLS server. */
final class PlayerTestKit {
    static final String TOKEN = "tok";

    private PlayerTestKit() {}

    /** Starts MainActivity as Android does, with overlays allowed. */
    static void startApp() {
        DartPlayer.reset();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Attaches the live view's platform view with no session running and listens to its events. */
    static List<Object> openLiveView() {
        DartPlayer.view("doorpop_live_view", null);
        DartPlayer.call("com.example.doorpopuptv/live_view", "stop", null);
        return DartPlayer.listen("com.example.doorpopuptv/live_view_events");
    }

    static Map<String, Object> whepArgs(String token, String deviceId, String baseUrl) {
        return Map.of("deviceId", deviceId, "accessToken", token, "apiBaseUrl", baseUrl);
    }

    static List<Object> states(List<Object> events) {
        List<Object> out = new ArrayList<>();
        for (Object e : events) out.add(((Map<?, ?>) e).get("state"));
        return out;
    }

    static int count(List<Object> events, String state) {
        int n = 0;
        for (Object s : states(events)) if (state.equals(s)) n++;
        return n;
    }

    /** Waits until the events hold {@code times} of this state. */
    static boolean await(List<Object> events, String state, int times, long timeoutMs) {
        return DartPlayer.waitUntil(() -> count(events, state) >= times, timeoutMs);
    }

    static Map<?, ?> last(List<Object> events, String state) {
        Map<?, ?> found = null;
        for (Object e : new ArrayList<>(events)) if (state.equals(((Map<?, ?>) e).get("state"))) found = (Map<?, ?>) e;
        return found;
    }

    /** The first view of this type in the tree under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The root views of the windows on screen (Robolectric keeps them in WindowManagerGlobal). */
    @SuppressWarnings("unchecked")
    static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    /** Serves /clip.m3u8 (a one-segment playlist) and its segment on 127.0.0.1; other paths answer 404. */
    static HttpServer hlsServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body =
                path.equals("/clip.m3u8")
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/seg0.ts") ? new byte[188] : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String hlsUrl(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
