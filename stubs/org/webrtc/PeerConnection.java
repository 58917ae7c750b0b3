// Stand-in for org.webrtc.PeerConnection (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

/**
 * The offering side of a Unified Plan connection: offer from the transceivers, one loopback host
 * candidate, the answer's directions and codecs, then CONNECTED and the incoming media through
 * onAddTrack. Every callback runs on the factory's signalling thread.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url));
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** 20 ms of 32 kbit/s opus. */
    private static final int OPUS_PACKET_BYTES = 80;

    private final PeerConnectionFactory factory;
    private volatile Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final String fingerprint;
    private final String cname = token(16);
    private final int port = 50000 + RANDOM.nextInt(10000);
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile boolean closed;
    private ScheduledFuture<?> audioClock;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        StringBuilder print = new StringBuilder(String.format("%02X", RANDOM.nextInt(256)));
        for (int i = 1; i < 32; i++) {
            print.append(String.format(":%02X", RANDOM.nextInt(256)));
        }
        this.fingerprint = print.toString();
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    /**
     * Adding a transceiver never fires onRenegotiationNeeded in this stub, unlike WebRTC.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        transceivers.add(new RtpTransceiver(mediaType, init.direction, null));
        return transceivers.get(transceivers.size() - 1);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        transceivers.add(new RtpTransceiver(track instanceof AudioTrack
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, init.direction, track));
        return transceivers.get(transceivers.size() - 1);
    }

    /**
     * OfferToReceiveAudio/Video "true" adds a receive-only transceiver of that kind when there is
     * none. Each transceiver gets the next mid and one m-section.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The offer comes from a fixed template with one codec per kind, opus as 111 and H264 as
        // 102, whereas WebRTC lists every codec the factory supports.
        factory.post(0, () -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            List<MediaConstraints.KeyValuePair> options = new ArrayList<>(constraints.mandatory);
            options.addAll(constraints.optional);
            for (MediaConstraints.KeyValuePair option : options) {
                MediaStreamTrack.MediaType kind = option.getKey().equals("OfferToReceiveAudio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                        : option.getKey().equals("OfferToReceiveVideo") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : null;
                if (kind != null && "true".equals(option.getValue())
                        && transceivers.stream().noneMatch(t -> t.mediaType == kind)) {
                    addTransceiver(kind, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeOffer()));
        });
    }

    private String writeOffer() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver transceiver = transceivers.get(i);
            if (transceiver.mid == null) {
                transceiver.mid = String.valueOf(i);
            }
            sdp.append(' ').append(transceiver.mid);
        }
        sdp.append("\r\na=msid-semantic: WMS\r\n");
        for (RtpTransceiver transceiver : transceivers) {
            boolean audio = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            MediaStreamTrack track = transceiver.sender.track();
            boolean sending = track != null && transceiver.getDirection().sends();
            sdp.append("m=").append(audio ? "audio 9 UDP/TLS/RTP/SAVPF 111" : "video 9 UDP/TLS/RTP/SAVPF 102")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                    .append("\r\na=ice-pwd:").append(pwd).append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ")
                    .append(fingerprint).append("\r\na=setup:actpass\r\na=mid:").append(transceiver.mid)
                    .append("\r\na=").append(transceiver.getDirection().sdp()).append("\r\n");
            if (sending) {
                sdp.append("a=msid:- ").append(track.id()).append("\r\n");
            }
            sdp.append("a=rtcp-mux\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
                    : "a=rtpmap:102 H264/90000\r\na=rtcp-fb:102 nack\r\na=rtcp-fb:102 nack pli\r\n"
                    + "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
            if (sending) {
                sdp.append("a=ssrc:").append(transceiver.ssrc).append(" cname:").append(cname).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** Takes this connection's offer; ICE gathering starts once it is set. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // Only an offer in STABLE is taken, and its text is not parsed; WebRTC also takes answers
        // and rejects SDP it cannot parse.
        factory.post(0, () -> {
            String error = closed ? "PeerConnection is closed." : description == null ? "SessionDescription is NULL."
                    : description.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE
                    ? "Called in wrong state: " + signalingState : null;
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set local " + (description == null ? "" : description.type.name().toLowerCase()) + " sdp: " + error);
                return;
            }
            localDescription = description;
            setSignaling(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            if (iceGatheringState == IceGatheringState.NEW) {
                setGathering(IceGatheringState.GATHERING);
                // Gathering ignores the configured ICE servers and yields only the single loopback
                // host candidate 30 ms later, whereas WebRTC gathers from network interfaces and
                // STUN or TURN servers.
                factory.post(30, this::gatherHostCandidate);
            }
        });
    }

    /** One host candidate on 127.0.0.1, written into every m-section, then gathering is COMPLETE. */
    private void gatherHostCandidate() {
        if (closed) {
            return;
        }
        String line = "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag;
        String[] sections = localDescription.description.split("(?=\r?\nm=)");
        StringBuilder sdp = new StringBuilder(sections[0]);
        for (int i = 1; i < sections.length; i++) {
            sdp.append(sections[i].stripTrailing()).append("\r\na=").append(line);
        }
        localDescription = new SessionDescription(localDescription.type, sdp.append("\r\n").toString());
        for (RtpTransceiver t : transceivers) {
            tell(o -> o.onIceCandidate(new IceCandidate(t.mid, transceivers.indexOf(t), line)));
        }
        setGathering(IceGatheringState.COMPLETE);
    }

    /**
     * Takes the answer to this connection's offer: it must have the offer's m-sections in order,
     * each (unless rejected with port 0) with ICE credentials, a fingerprint and an offered codec.
     * Anything else fails with onSetFailure and leaves the connection as it was.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        factory.post(0, () -> {
            // Only an answer is accepted here; WebRTC also takes a remote offer in STABLE.
            String error = closed ? "PeerConnection is closed." : description == null ? "SessionDescription is NULL."
                    : description.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_LOCAL_OFFER
                    ? "Called in wrong state: " + signalingState : negotiate(description.description);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set remote " + (description == null ? "" : description.type.name().toLowerCase()) + " sdp: " + error);
                return;
            }
            remoteDescription = description;
            setSignaling(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // The connection reaches CONNECTED on timers alone, 20 ms and then 30 ms after the
            // answer, with no remote candidate or connectivity check, which WebRTC needs before it
            // reports CONNECTED.
            factory.post(20, () -> {
                if (!closed) {
                    setIce(IceConnectionState.CHECKING);
                    setConnection(PeerConnectionState.CONNECTING);
                    factory.post(30, this::connected);
                }
            });
        });
    }

    /** Applies the answer to the transceivers, or returns why it cannot be applied. */
    private String negotiate(String sdp) {
        List<String> session = new ArrayList<>();
        List<List<String>> sections = new ArrayList<>();
        String[] lines = sdp == null ? new String[0] : sdp.trim().split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("v=0")) {
            return "Failed to parse SessionDescription. Expect line: v=";
        }
        for (String line : lines) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            (sections.isEmpty() ? session : sections.get(sections.size() - 1)).add(line.trim());
        }
        if (sections.size() != transceivers.size()) {
            return "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
        }
        RtpTransceiver.RtpTransceiverDirection[] directions = new RtpTransceiver.RtpTransceiverDirection[sections.size()];
        String[] codecs = new String[sections.size()];
        for (int i = 0; i < sections.size(); i++) {
            List<String> section = sections.get(i);
            RtpTransceiver transceiver = transceivers.get(i);
            boolean audio = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            String[] mLine = section.get(0).substring(2).split(" ");
            String mid = attribute(section, "mid:");
            if (mLine.length < 4 || !mLine[0].equals(audio ? "audio" : "video") || (mid != null && !mid.equals(transceiver.mid))) {
                return "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
            }
            directions[i] = RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            if (mLine[1].equals("0")) {
                continue;
            }
            if (attribute(section, session, "ice-ufrag:") == null || attribute(section, session, "ice-pwd:") == null
                    || attribute(section, session, "fingerprint:") == null) {
                return "Called with SDP without ICE-ufrag, ICE-pwd or DTLS fingerprint.";
            }
            for (int f = 3; f < mLine.length && codecs[i] == null; f++) {
                String rtpmap = attribute(section, "rtpmap:" + mLine[f] + " ");
                if (rtpmap != null && rtpmap.regionMatches(true, 0, audio ? "opus/" : "H264/", 0, 5)) {
                    codecs[i] = mLine[f] + " " + rtpmap;
                }
            }
            if (codecs[i] == null) {
                return "Failed to set remote " + mLine[0] + " description send parameters for m-section with mid='" + transceiver.mid + "'.";
            }
            String remote = "sendrecv";
            for (String line : section) {
                if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    remote = line.substring(2);
                }
            }
            RtpTransceiver.RtpTransceiverDirection offered = transceiver.getDirection();
            directions[i] = RtpTransceiver.RtpTransceiverDirection.of(
                    offered.sends() && (remote.equals("sendrecv") || remote.equals("recvonly")),
                    offered.receives() && (remote.equals("sendrecv") || remote.equals("sendonly")));
        }
        for (int i = 0; i < sections.size(); i++) {
            RtpTransceiver transceiver = transceivers.get(i);
            transceiver.currentDirection = directions[i];
            transceiver.codec = codecs[i];
            String msid = attribute(sections.get(i), "msid:");
            transceiver.remoteStreamId = msid != null ? msid.split(" ")[0] : token(8);
        }
        return null;
    }

    private static String attribute(List<String> section, String name) {
        for (String line : section) {
            if (line.startsWith("a=" + name)) {
                return line.substring(2 + name.length()).trim();
            }
        }
        return null;
    }

    private static String attribute(List<String> section, List<String> session, String name) {
        String value = attribute(section, name);
        return value != null ? value : attribute(session, name);
    }

    /** ICE and DTLS done: media flows in the negotiated directions. */
    private void connected() {
        if (closed) {
            return;
        }
        setIce(IceConnectionState.CONNECTED);
        tell(o -> o.onIceConnectionReceivingChange(true));
        setConnection(PeerConnectionState.CONNECTED);
        // The audio counters are synthetic: a 20 ms timer advances them rather than real RTP
        // packets.
        audioClock = factory.every(20, this::audioTick);
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.currentDirection == null || !transceiver.currentDirection.receives()) {
                continue;
            }
            transceiver.delivered = true;
            MediaStreamTrack track = transceiver.receiver.track();
            if (track instanceof VideoTrack) {
                ((VideoTrack) track).startFrames();
            }
            if (!closed) {
                // onAddTrack fires only once the connection is CONNECTED here, whereas WebRTC
                // delivers remote tracks while it applies the remote description.
                tell(o -> o.onAddTrack(transceiver.receiver, new MediaStream[] {new MediaStream(transceiver.remoteStreamId)}));
            }
        }
    }

    /** Every 20 ms: one opus packet out per enabled local audio track that may send, one in per delivered audio. */
    private void audioTick() {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                continue;
            }
            MediaStreamTrack track = transceiver.sender.track();
            if (track != null && track.enabled() && transceiver.currentDirection != null && transceiver.currentDirection.sends()) {
                transceiver.packetsSent++;
                transceiver.bytesSent += OPUS_PACKET_BYTES;
            }
            if (transceiver.delivered) {
                transceiver.packetsReceived++;
                transceiver.samplesEmitted += 960;
                // Each tick adds 960 emitted samples and 960 × 0.04 = 38.4 to jitterBufferDelay,
                // so jitterBufferDelay / jitterBufferEmittedCount stays a fixed 40 ms instead of a
                // measured value.
                transceiver.jitterBufferDelay += 960 * 0.04;
            }
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    /** inbound-rtp (and its codec) per delivered track; outbound-rtp per negotiated local audio track. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // The report holds only inbound-rtp, outbound-rtp and codec entries built from those
        // counters; WebRTC's report also has transport, candidate and candidate-pair entries.
        factory.post(0, () -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            for (RtpTransceiver t : transceivers) {
                boolean audio = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                String kind = audio ? "audio" : "video";
                String codecId = t.codec == null ? null : "CIT" + t.mid + "_" + t.codec.split(" ")[0];
                if (t.delivered && audio) {
                    put(stats, "inbound-rtp", "IT" + t.mid + "a", "kind", kind, "mid", t.mid, "codecId", codecId,
                            "packetsReceived", t.packetsReceived, "jitterBufferDelay", t.jitterBufferDelay,
                            "jitterBufferEmittedCount", BigInteger.valueOf(t.samplesEmitted));
                } else if (t.delivered) {
                    VideoTrack video = (VideoTrack) t.receiver.track();
                    synchronized (video) {
                        // framesDropped is always 0, and framesReceived always equals
                        // framesDecoded here.
                        put(stats, "inbound-rtp", "IT" + t.mid + "v", "kind", kind, "mid", t.mid, "codecId", codecId,
                                "framesReceived", video.framesDecoded, "framesDecoded", video.framesDecoded, "framesDropped", 0L,
                                "freezeCount", video.freezeCount, "packetsReceived", video.packetsReceived,
                                "bytesReceived", BigInteger.valueOf(video.bytesReceived), "framesPerSecond", video.framesPerSecond());
                    }
                }
                if (audio && t.sender.track() != null && t.currentDirection != null) {
                    put(stats, "outbound-rtp", "OT" + t.mid + "a", "kind", kind, "mid", t.mid, "ssrc", t.ssrc, "codecId", codecId,
                            "packetsSent", t.packetsSent, "bytesSent", BigInteger.valueOf(t.bytesSent));
                }
                if (codecId != null && (t.delivered || t.currentDirection.sends())) {
                    String[] codec = t.codec.split("[ /]");
                    put(stats, "codec", codecId, "payloadType", Long.parseLong(codec[0]), "mimeType", kind + "/" + codec[1],
                            "clockRate", Long.parseLong(codec[2]));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    private static void put(Map<String, RTCStats> stats, String type, String id, Object... members) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        stats.put(id, new RTCStats(type, id, map));
    }

    /** Stops media and reports signalling, ICE and connection CLOSED, once. */
    public void close() {
        factory.invoke(() -> {
            if (closed) {
                return;
            }
            closed = true;
            if (audioClock != null) {
                audioClock.cancel(false);
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.receiver.track() instanceof VideoTrack) {
                    ((VideoTrack) transceiver.receiver.track()).stopFrames();
                }
            }
            setSignaling(SignalingState.CLOSED);
            setIce(IceConnectionState.CLOSED);
            setConnection(PeerConnectionState.CLOSED);
        });
    }

    /** Closes if still open; no callback follows. */
    public void dispose() {
        // dispose leaves the tracks, senders and receivers undisposed, unlike WebRTC, which
        // disposes them and frees the native connection.
        close();
        observer = null;
    }

    private void tell(Consumer<Observer> callback) {
        Observer current = observer;
        if (current != null) {
            callback.accept(current);
        }
    }

    private void setSignaling(SignalingState state) {
        signalingState = state;
        tell(o -> o.onSignalingChange(state));
    }

    private void setGathering(IceGatheringState state) {
        iceGatheringState = state;
        tell(o -> o.onIceGatheringChange(state));
    }

    private void setIce(IceConnectionState state) {
        iceConnectionState = state;
        tell(o -> o.onIceConnectionChange(state));
    }

    private void setConnection(PeerConnectionState state) {
        connectionState = state;
        tell(o -> o.onConnectionChange(state));
    }
}
