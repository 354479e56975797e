// Stand-in for WebRTC's Android library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_ONLY }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    public final MediaStreamTrack track;
    public final RtpTransceiverDirection direction;
    /** The codecs the offer lists, in order. */
    List<RtpCapabilities.CodecCapability> codecs;
    private final RtpSender sender = new RtpSender();

    RtpTransceiver(MediaStreamTrack track, RtpTransceiverDirection direction, List<RtpCapabilities.CodecCapability> codecs) {
        this.track = track;
        this.direction = direction;
        this.codecs = codecs;
    }

    /**
     * Stores any list as given; WebRTC rejects unknown codecs and treats an empty list as a reset.
     */
    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        this.codecs = new ArrayList<>(codecs);
    }

    public RtpSender getSender() {
        return sender;
    }
}
