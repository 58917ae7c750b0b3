// Stand-in for org.webrtc.RtpTransceiver (WebRTC native stack), for running under Robolectric.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED;

        boolean sends() {
            return this == SEND_RECV || this == SEND_ONLY;
        }

        boolean receives() {
            return this == SEND_RECV || this == RECV_ONLY;
        }

        /** The SDP attribute: sendrecv, sendonly, recvonly or inactive. */
        String sdp() {
            return name().toLowerCase(java.util.Locale.US).replace("_", "");
        }

        static RtpTransceiverDirection of(boolean sends, boolean receives) {
            return sends ? (receives ? SEND_RECV : SEND_ONLY) : (receives ? RECV_ONLY : INACTIVE);
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpSender sender;
    final RtpReceiver receiver;
    private volatile RtpTransceiverDirection direction;

    // Negotiation and media state, kept by the PeerConnection (its signalling thread).
    String mid;
    final long ssrc = 1 + (long) (Math.random() * 0xfffffffeL);
    /** Null until an answer is applied, then the direction both sides agreed on. */
    volatile RtpTransceiverDirection currentDirection;
    /** The answer's codec: payload type and rtpmap, e.g. "102 H264/90000". */
    String codec;
    String remoteStreamId;
    boolean delivered;
    long packetsSent;
    long bytesSent;
    long packetsReceived;
    long samplesEmitted;
    double jitterBufferDelay;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, MediaStreamTrack sendTrack) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.sender = new RtpSender(sendTrack);
        String receiverId = java.util.UUID.randomUUID().toString();
        this.receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack(receiverId) : new VideoTrack(receiverId));
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /** Takes effect on the wire at the next offer/answer, as in WebRTC. */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }
}
