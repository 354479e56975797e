// Stand-in for WebRTC's Android library.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private boolean disposed;

    /**
     * Loads nothing, unlike WebRTC, which loads its native library here.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() {
        return new Builder();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(this, observer);
    }

    /** The codecs this side can send, each with its own payload type. */
    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
        // A fixed list, VP8 as 96 up to AV1 as 99, whatever the encoder factory; WebRTC asks the
        // factory.
        String[] names = {"VP8", "VP9", "H264", "AV1"};
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
        for (int i = 0; i < names.length; i++) codecs.add(new RtpCapabilities.CodecCapability(96 + i, names[i]));
        return new RtpCapabilities(codecs);
    }

    public void dispose() {
        disposed = true;
    }
}
