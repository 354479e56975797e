// Stand-in for WebRTC's Android library.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_VIDEO }

    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void dispose() {}
}
