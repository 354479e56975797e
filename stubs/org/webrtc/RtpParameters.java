// Stand-in for WebRTC's Android library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    /**
     * Only one of WebRTC's four preferences.
     */
    public enum DegradationPreference { MAINTAIN_FRAMERATE }

    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }

    public final List<Encoding> encodings = new ArrayList<>();
    public DegradationPreference degradationPreference;
}
