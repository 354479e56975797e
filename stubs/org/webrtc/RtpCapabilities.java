// Stand-in for WebRTC's Android library.
package org.webrtc;

import java.util.List;

public class RtpCapabilities {
    public static class CodecCapability {
        public final int preferredPayloadType;
        public final String name;

        /**
         * Keeps only name and payload type; WebRTC's also holds clock rate.
         */
        CodecCapability(int preferredPayloadType, String name) {
            this.preferredPayloadType = preferredPayloadType;
            this.name = name;
        }
    }

    public final List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }
}
