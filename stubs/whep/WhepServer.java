// Stand-in for the camera cloud's WHEP endpoint: a small working HTTPS server on localhost, for running
// under Robolectric. POST {base}/v1/devices/{id}/media/streaming/whep/sessions with the bearer token and an
// SDP offer answers 201, a Location session URL and an SDP answer built from the offer; DELETE of that URL
// ends the session. Its self-signed key is made once per JVM with the JDK's keytool, and the JVM is set to
// trust it through the javax.net.ssl.trustStore properties.
package whep;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WhepServer {
    private static final String DEVICES = "/v1/devices/";
    private static final String SESSIONS = "/media/streaming/whep/sessions";
    private static final List<String> AUXILIARY_CODECS =
            Arrays.asList("rtx", "red", "ulpfec", "flexfec-03", "cn", "telephone-event");

    private static SSLContext tls;
    private static String fingerprint;

    private final HttpsServer server;
    private final String acceptedToken;
    private final Set<String> devices;
    private volatile boolean upstreamAudio = true;
    private final List<String> offers = new CopyOnWriteArrayList<>();
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private final List<String> deleted = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private WhepServer(String acceptedToken, String... knownDeviceIds) throws Exception {
        this.acceptedToken = acceptedToken;
        this.devices = new HashSet<>(Arrays.asList(knownDeviceIds));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext(DEVICES, this::handle);
    }

    /** Starts a server on 127.0.0.1 (free port) that accepts {@code Bearer acceptedToken} for the given devices. */
    public static WhepServer start(String acceptedToken, String... knownDeviceIds) {
        try {
            WhepServer whep = new WhepServer(acceptedToken, knownDeviceIds);
            whep.server.start();
            return whep;
        } catch (Exception e) {
            throw new IllegalStateException("WHEP server stand-in failed to start", e);
        }
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Whether answers accept this device's audio (recvonly) or refuse it (sendonly). */
    public void setUpstreamAudio(boolean accepted) {
        upstreamAudio = accepted;
    }

    public List<String> offers() {
        return Collections.unmodifiableList(offers);
    }

    public List<String> authorizations() {
        return Collections.unmodifiableList(authorizations);
    }

    public List<String> deletedSessions() {
        return Collections.unmodifiableList(deleted);
    }

    public int activeSessions() {
        return sessions.size();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = readAll(exchange.getRequestBody());
            if ("POST".equals(method)) authorizations.add(auth);
            if (!("Bearer " + acceptedToken).equals(auth)) {
                reply(exchange, 401, "text/plain", "Unauthorized: missing or wrong bearer token");
                return;
            }
            int sessionsAt = path.indexOf(SESSIONS);
            String device = sessionsAt > DEVICES.length() ? path.substring(DEVICES.length(), sessionsAt) : "";
            String rest = sessionsAt < 0 ? "" : path.substring(sessionsAt + SESSIONS.length());
            if (!devices.contains(device)) {
                reply(exchange, 404, "text/plain", "Unknown device");
            } else if ("POST".equals(method) && rest.isEmpty()) {
                if (!body.stripLeading().startsWith("v=0") || !body.contains("\nm=")) {
                    reply(exchange, 400, "text/plain", "Body is not an SDP offer");
                    return;
                }
                String sessionUrl = baseUrl() + path + "/" + UUID.randomUUID();
                String answer = answer(body);
                offers.add(body);
                sessions.put(sessionUrl, device);
                exchange.getResponseHeaders().set("Location", sessionUrl);
                reply(exchange, 201, "application/sdp", answer);
            } else if ("DELETE".equals(method) && rest.matches("/[^/]+")) {
                String sessionUrl = baseUrl() + path;
                if (sessions.remove(sessionUrl) == null) {
                    reply(exchange, 404, "text/plain", "Unknown session");
                    return;
                }
                deleted.add(sessionUrl);
                reply(exchange, 204, null, "");
            } else {
                reply(exchange, 405, "text/plain", "Method not allowed");
            }
        }
    }

    /**
     * The answer to an offer: its m-sections in order with their mids in one BUNDLE group, each direction
     * answering the offer's, one codec from each section's rtpmaps, own ICE credentials, the key's
     * fingerprint and a host candidate.
     */
    private String answer(String offer) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            if (!sections.isEmpty()) sections.get(sections.size() - 1).add(line);
        }
        String ufrag = UUID.randomUUID().toString().substring(0, 8);
        String pwd = UUID.randomUUID().toString().replace("-", "");
        StringBuilder media = new StringBuilder();
        List<String> mids = new ArrayList<>();
        for (List<String> section : sections) {
            String[] mLine = section.get(0).substring(2).split(" ");
            String kind = mLine[0];
            String mid = attribute(section, "mid:");
            String direction = "sendrecv";
            String codec = null;
            List<String> extra = new ArrayList<>();
            for (String line : section) {
                if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) direction = line.substring(2);
                if (line.startsWith("a=sctp-port:") || line.startsWith("a=max-message-size:")) extra.add(line);
            }
            for (int i = 3; i < mLine.length && codec == null; i++) {
                String rtpmap = attribute(section, "rtpmap:" + mLine[i] + " ");
                if (rtpmap != null && !AUXILIARY_CODECS.contains(rtpmap.split("/")[0].toLowerCase())) {
                    codec = mLine[i];
                    extra.add("a=rtpmap:" + codec + " " + rtpmap);
                    String fmtp = attribute(section, "fmtp:" + codec + " ");
                    if (fmtp != null) extra.add("a=fmtp:" + codec + " " + fmtp);
                }
            }
            String formats = codec != null
                    ? codec : String.join(" ", Arrays.copyOfRange(mLine, 3, mLine.length));
            if (mid != null) mids.add(mid);
            media.append("m=").append(kind).append(" 9 ").append(mLine[2]).append(' ').append(formats).append("\r\n")
                    .append("c=IN IP4 127.0.0.1\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:passive\r\n");
            if (mid != null) media.append("a=mid:").append(mid).append("\r\n");
            if (codec != null) {
                media.append("a=").append(answerDirection(kind, direction)).append("\r\n")
                        .append("a=rtcp-mux\r\n");
            }
            for (String line : extra) media.append(line).append("\r\n");
            // The candidate names the HTTPS port, but this server binds no UDP socket and runs no
            // ICE or DTLS there, so no media reaches the peer through it. A real WHEP endpoint's
            // candidates lead to an ICE agent that carries the stream.
            media.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ")
                    .append(server.getAddress().getPort()).append(" typ host\r\n")
                    .append("a=end-of-candidates\r\n");
        }
        return "v=0\r\n"
                + "o=- " + Math.abs(new SecureRandom().nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\n"
                + "a=msid-semantic: WMS *\r\n"
                + media;
    }

    /** The server sends video only; it takes this device's audio only while upstream audio is accepted. */
    private String answerDirection(String kind, String offered) {
        boolean peerSends = offered.equals("sendrecv") || offered.equals("sendonly");
        boolean peerReceives = offered.equals("sendrecv") || offered.equals("recvonly");
        boolean weReceive = peerSends && kind.equals("audio") && upstreamAudio;
        if (peerReceives) return weReceive ? "recvonly" : "sendonly";
        return weReceive ? "recvonly" : "inactive";
    }

    private static String attribute(List<String> section, String name) {
        for (String line : section) {
            if (line.startsWith("a=" + name)) return line.substring(2 + name.length()).trim();
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * Makes the self-signed key once per JVM with keytool, and makes the JVM trust it: the trustStore
     * properties for SSL contexts built later, and HttpsURLConnection's default factory for the case the
     * default context was already built.
     */
    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        Path dir = Files.createTempDirectory("whep");
        Path store = dir.resolve("whep.p12");
        dir.toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        String password = "whep-" + UUID.randomUUID();
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "whep", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("whep").getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
        fingerprint = hex.toString();

        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        tls = context;
        return tls;
    }
}
