// Stand-in for WebRTC's Android library.
package org.webrtc;

public class CapturerObserver {}
