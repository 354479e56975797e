// Stand-in for WebRTC's Android library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** One peer: writes its offer from its transceivers and gathers one host candidate per section. */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum SignalingState {}
    public enum IceConnectionState {}
    public enum IceGatheringState {}

    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        /**
         * The servers are ignored here; WebRTC keeps them for ICE gathering.
         */
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
    }

    private static int nextPort = 50000;
    /** Offers are made on WebRTC's one signaling thread, and close() waits for it. */
    private static final Executor signaling = Executors.newSingleThreadExecutor();
    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    public SessionDescription localDescription, remoteDescription;
    public boolean closed, disposed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(track, init.direction,
                factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs);
        transceivers.add(t);
        return t;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            // Writes a bare SDP without ICE credentials or fingerprint and ignores the
            // constraints, unlike WebRTC's offer.
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (int i = 0; i < transceivers.size(); i++) {
                RtpTransceiver t = transceivers.get(i);
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF");
                for (RtpCapabilities.CodecCapability c : t.codecs) sdp.append(' ').append(c.preferredPayloadType);
                sdp.append("\r\nc=IN IP4 0.0.0.0\r\n");
                for (RtpCapabilities.CodecCapability c : t.codecs) {
                    sdp.append("a=rtpmap:").append(c.preferredPayloadType).append(' ').append(c.name).append("/90000\r\n");
                }
                sdp.append("a=").append(t.direction.name().toLowerCase(Locale.ROOT).replace("_", ""))
                        .append("\r\na=mid:").append(i).append("\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /**
     * Succeeds at once on the caller's thread and raises loopback candidates, unlike WebRTC, which
     * applies it asynchronously and gathers real ones.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        for (int i = 0; i < transceivers.size(); i++) {
            observer.onIceCandidate(new IceCandidate(String.valueOf(i), i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + nextPort++ + " typ host"));
        }
    }

    /**
     * The answer's text is never parsed or checked, unlike in WebRTC.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (localDescription == null) {
            sdpObserver.onSetFailure("No local offer to answer");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        try {
            CompletableFuture.runAsync(() -> closed = true, signaling).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only sets a flag; WebRTC's dispose also closes the connection first.
     */
    public void dispose() {
        disposed = true;
    }
}
