// Stand-in for WebRTC's Android library.
package org.webrtc;

public class EglBase {
    public static class Context {}

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Frees no EGL context, unlike WebRTC.
     */
    public void release() {}
}
