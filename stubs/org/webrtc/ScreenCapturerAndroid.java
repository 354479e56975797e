// Stand-in for WebRTC's Android library.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** The phone's screen capture: it records the format it captures at. */
public class ScreenCapturerAndroid {
    private final Intent permissionData;
    public int width, height, framerate;
    public boolean capturing;

    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {
        this.permissionData = permissionData;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {}

    /**
     * Only records the format; no MediaProjection is created and no frames reach the observer,
     * unlike WebRTC.
     */
    public void startCapture(int width, int height, int framerate) {
        if (permissionData == null) throw new IllegalStateException("No MediaProjection permission data");
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void dispose() {}
}
