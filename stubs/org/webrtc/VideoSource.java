// Stand-in for WebRTC's Android library.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver();

    /**
     * Forwards no frames, unlike WebRTC's.
     */
    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}
