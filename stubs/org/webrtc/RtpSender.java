// Stand-in for WebRTC's Android library.
package org.webrtc;

public class RtpSender {
    private RtpParameters parameters = new RtpParameters();

    RtpSender() {
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    /** A copy: changes take effect only through setParameters. */
    public RtpParameters getParameters() {
        RtpParameters copy = new RtpParameters();
        copy.degradationPreference = parameters.degradationPreference;
        for (RtpParameters.Encoding e : parameters.encodings) {
            RtpParameters.Encoding c = new RtpParameters.Encoding();
            c.maxBitrateBps = e.maxBitrateBps;
            c.maxFramerate = e.maxFramerate;
            copy.encodings.add(c);
        }
        return copy;
    }

    /**
     * Always succeeds and keeps the object itself; WebRTC checks it against the last
     * getParameters.
     */
    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
