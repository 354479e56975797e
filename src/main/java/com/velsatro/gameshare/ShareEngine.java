/*
 * Holds one screen capture shared by many WebRTC peers, one per viewer id. startCapture needs
 * projectionData to be set first; it builds the EGL context, factory, capturer and a single video
 * track. createOffer requires capturing to be true, adds that track send-only to a fresh peer with
 * H.264 first in the codec order, and reports the offer SDP through a Result. setAnswer, addIce
 * and closePeer look the peer up by viewer id. stop closes every peer and releases all capture
 * resources so startCapture can run again.
 */
package com.velsatro.gameshare;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Engine nativo de compartilhamento de tela (captura + WebRTC).
 * Uma única captura de tela (via MediaProjection) e um peer por amigo.
 *
 * Singleton: o ShareService (foreground) mantém a captura viva enquanto a UI
 * (plugin Capacitor) só orquestra.
 */
public class ShareEngine {

    public static final ShareEngine INSTANCE = new ShareEngine();
    /**
     * Static, so PeerConnectionFactory.initialize runs once per process even across stop/start
     * cycles, while the factory itself is rebuilt each time.
     */
    private static boolean initialized = false;

    /** Resposta de operação assíncrona vinda da UI/serviço. */
    public interface Result {
        void ok(String sdp);
        void error(String message);
    }

    /** Callback de candidato ICE local para repassar ao JS (sinalização). */
    public interface IceListener {
        void onIce(String viewerId, String candidate, String sdpMid, int sdpMLineIndex);
    }

    private EglBase egl;
    private PeerConnectionFactory factory;
    private ScreenCapturerAndroid capturer;
    private SurfaceTextureHelper helper;
    private VideoSource videoSource;
    private VideoTrack videoTrack;

    /**
     * width, height and fps are read only when capture starts. fps and bitrateBps are also read by
     * applyQuality whenever limits are pushed to senders.
     */
    public int width = 1920, height = 1080, fps = 60, bitrateBps = 8_000_000;
    private final Map<String, PeerConnection> peers = new HashMap<>();
    /**
     * Synchronized on its own because applyQuality reads it without the instance lock, from
     * signaling callbacks.
     */
    private final Map<String, RtpSender> senders = Collections.synchronizedMap(new HashMap<>());

    public IceListener iceListener;
    public Intent projectionData;  // resultado do pedido de MediaProjection
    public Result pendingStart;    // completa quando o serviço sobe e inicia a captura
    public boolean capturing = false;

    /** Inicia a captura da tela e cria a trilha de vídeo compartilhada pelos peers. */
    public synchronized void startCapture(Context ctx) throws Exception {
        // A repeat call while capturing does nothing, so changed width, height or fps take effect
        // only after stop.
        if (capturing) return;
        Context app = ctx.getApplicationContext();
        if (!initialized) {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions());
            initialized = true;
        }
        egl = EglBase.create();
        // In DefaultVideoEncoderFactory the two true flags enable the Intel VP8 encoder and H.264
        // high profile.
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();

        // The true argument marks the source as a screencast.
        videoSource = factory.createVideoSource(true);
        helper = SurfaceTextureHelper.create("screen-capture", egl.getEglBaseContext());
        capturer = new ScreenCapturerAndroid(projectionData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
            }
        });
        capturer.initialize(helper, app, videoSource.getCapturerObserver());
        // Capture starts at the width x height and fps held at this moment.
        capturer.startCapture(width, height, fps);

        videoTrack = factory.createVideoTrack("screen", videoSource);
        videoTrack.setEnabled(true);
        capturing = true;
    }

    /** Cria um peer para o viewer e gera o offer (H.264 preferido). */
    public synchronized void createOffer(String viewerId, Result cb) {
        if (!capturing) { cb.error("Transmissao nao iniciada"); return; }
        // Re-offering to the same viewer replaces the old peer. The call nests inside this
        // synchronized method because Java monitors are reentrant.
        closePeer(viewerId);

        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(Arrays.asList(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()));
        // Unified Plan is what addTransceiver and setCodecPreferences work with.
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        PeerConnection pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
            @Override public void onIceConnectionReceivingChange(boolean b) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
            @Override public void onIceCandidate(IceCandidate c) {
                if (iceListener != null)
                    iceListener.onIce(viewerId, c.sdp, c.sdpMid, c.sdpMLineIndex);
            }
            @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
            @Override public void onAddStream(MediaStream m) {}
            @Override public void onRemoveStream(MediaStream m) {}
            @Override public void onDataChannel(DataChannel d) {}
            @Override public void onRenegotiationNeeded() {}
        });
        // On failure the viewer gets no entry, because the put comes after this check.
        if (pc == null) { cb.error("Falha ao criar conexao"); return; }
        peers.put(viewerId, pc);

        RtpTransceiver t = pc.addTransceiver(videoTrack,
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
        try {
            // Prefere H.264: coloca-o na frente e mantém os demais codecs depois.
            RtpCapabilities caps = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            // For example, capabilities [VP8, H264, VP9] become [H264, VP8, VP9]; the second loop
            // adds each remaining codec once.
            List<RtpCapabilities.CodecCapability> sorted = new ArrayList<>();
            for (RtpCapabilities.CodecCapability c : caps.codecs) {
                if ("H264".equalsIgnoreCase(c.name)) sorted.add(c);
            }
            for (RtpCapabilities.CodecCapability c : caps.codecs) {
                if (!sorted.contains(c)) sorted.add(c);
            }
            t.setCodecPreferences(sorted);
        } catch (Exception ignored) {}
        // Stored before the offer so applyQuality can find the sender once the local description
        // is set.
        senders.put(viewerId, t.getSender());

        // These callbacks run on the signaling thread, which closePeer waits for under this lock, so
        // applyQuality does not take it.
        pc.createOffer(new SimpleSdp() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                pc.setLocalDescription(new SimpleSdp() {
                    @Override
                    public void onSetSuccess() {
                        // Limits are applied only after the local description succeeds, and the
                        // offer SDP is returned after that.
                        applyQuality(viewerId);
                        cb.ok(sdp.description);
                    }

                    @Override
                    public void onSetFailure(String e) {
                        cb.error(e);
                    }
                }, sdp);
            }

            @Override
            public void onCreateFailure(String e) {
                cb.error(e);
            }
        }, new MediaConstraints());
    }

    /** Aplica bitrate/fps (e degrada resolução antes de perder fluidez). */
    public void applyQuality(String viewerId) {
        RtpSender s = senders.get(viewerId);
        // A viewer that was closed, or never created, has no sender and is skipped.
        if (s == null) return;
        try {
            RtpParameters p = s.getParameters();
            // Every encoding gets the same limits. Errors are swallowed, so a rejected update
            // leaves the previous parameters in place without any report.
            for (RtpParameters.Encoding e : p.encodings) {
                e.maxBitrateBps = bitrateBps;
                e.maxFramerate = fps;
            }
            p.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
            s.setParameters(p);
        } catch (Exception ignored) {}
    }

    public synchronized void applyQualityAll() {
        // Iterates over a copy because iterating the synchronized map's key set is not itself
        // locked.
        for (String id : new ArrayList<>(senders.keySet())) applyQuality(id);
    }

    public synchronized void setAnswer(String viewerId, String sdp) {
        PeerConnection pc = peers.get(viewerId);
        if (pc == null) return;
        // The result of applying the answer is discarded by the no-op observer.
        pc.setRemoteDescription(new SimpleSdp(),
                new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    public synchronized void addIce(String viewerId, String cand, String mid, int idx) {
        PeerConnection pc = peers.get(viewerId);
        // Candidates for an unknown or closed viewer are dropped.
        if (pc != null) pc.addIceCandidate(new IceCandidate(mid, idx, cand));
    }

    public synchronized void closePeer(String viewerId) {
        PeerConnection pc = peers.remove(viewerId);
        senders.remove(viewerId);
        if (pc != null) {
            pc.close();
            pc.dispose();
        }
    }

    public synchronized void stop() {
        // Iterates over a snapshot because closePeer removes entries from peers.
        for (String id : new ArrayList<>(peers.keySet())) closePeer(id);
        try {
            // A failure while stopping capture is swallowed so the rest of the teardown still
            // runs.
            if (capturer != null) {
                capturer.stopCapture();
                capturer.dispose();
            }
        } catch (Exception ignored) {}
        // The track is disposed before its source, then the helper, then the factory, and the EGL
        // context they were all created with is released last.
        if (videoTrack != null) videoTrack.dispose();
        if (videoSource != null) videoSource.dispose();
        if (helper != null) helper.dispose();
        if (factory != null) factory.dispose();
        if (egl != null) egl.release();
        // Nulling the fields makes a repeated stop skip every dispose, and lets startCapture build
        // everything again.
        capturer = null;
        videoTrack = null;
        videoSource = null;
        helper = null;
        factory = null;
        egl = null;
        capturing = false;
    }

    /**
     * No-op SdpObserver; callers override only the callbacks they need, and any other result is
     * ignored.
     */
    static class SimpleSdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String e) {}
        @Override public void onSetFailure(String e) {}
    }
}
