/*
 * Bridges JavaScript calls to the ShareEngine singleton. start stores the capture settings and
 * asks the user for screen-capture consent; on approval the consent Intent goes to the engine and
 * ShareService is started, and that service later resolves or rejects the still-open start call.
 * The per-viewer signaling methods (offer, answer, ICE, close) forward to the engine. Local ICE
 * candidates come back to JavaScript as "ice" events through the listener installed in load. stop
 * ends the service and tears down the engine.
 */
package com.velsatro.gameshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor "ScreenShare": expõe a captura de tela + WebRTC nativo
 * para a camada JS, que faz a sinalização.
 *
 * Métodos: start(width, height, fps, bitrate) / stop() / createOffer(viewerId) /
 *          setAnswer(viewerId, sdp) / addIce(viewerId, candidate, sdpMid, sdpMLineIndex) /
 *          closePeer(viewerId) / setQuality(fps, bitrate)
 * Evento: "ice" → { viewerId, candidate: { candidate, sdpMid, sdpMLineIndex } }
 */
@CapacitorPlugin(name = "ScreenShare")
public class ScreenSharePlugin extends Plugin {

    @Override
    public void load() {
        // The listener lives on the singleton engine, so each load replaces it. Each local
        // candidate is reshaped into { viewerId, candidate: { candidate, sdpMid, sdpMLineIndex } }
        // before being emitted.
        ShareEngine.INSTANCE.iceListener = (viewerId, cand, mid, idx) -> {
            JSObject candidate = new JSObject();
            candidate.put("candidate", cand);
            candidate.put("sdpMid", mid);
            candidate.put("sdpMLineIndex", idx);
            JSObject o = new JSObject();
            o.put("viewerId", viewerId);
            o.put("candidate", candidate);
            notifyListeners("ice", o);
        };
    }

    @PluginMethod
    public void start(PluginCall call) {
        ShareEngine.INSTANCE.width = call.getInt("width", 1920);
        ShareEngine.INSTANCE.height = call.getInt("height", 1080);
        ShareEngine.INSTANCE.fps = call.getInt("fps", 60);
        // Bitrate arrives in megabits per second and is stored in bits per second, so the default
        // 8 becomes 8_000_000.
        ShareEngine.INSTANCE.bitrateBps = call.getInt("bitrate", 8) * 1_000_000;

        MediaProjectionManager m =
                (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The call stays open; the consent dialog's result is routed by name to
        // onProjectionResult.
        startActivityForResult(call, m.createScreenCaptureIntent(), "onProjectionResult");
    }

    @ActivityCallback
    private void onProjectionResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve or reject.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Permissão de captura negada");
            return;
        }
        // startCapture builds its capturer from projectionData, so this must be set before the
        // service starts.
        ShareEngine.INSTANCE.projectionData = result.getData();
        // Resolution is deferred: ShareService calls ok or error on this object after trying to
        // start capture, then clears it.
        ShareEngine.INSTANCE.pendingStart = new ShareEngine.Result() {
            @Override
            public void ok(String v) {
                call.resolve();
            }

            @Override
            public void error(String m) {
                call.reject(m);
            }
        };
        Context ctx = getContext();
        ContextCompat.startForegroundService(ctx, new Intent(ctx, ShareService.class));
    }

    @PluginMethod
    public void createOffer(PluginCall call) {
        ShareEngine.INSTANCE.createOffer(
                call.getString("viewerId"),
                new ShareEngine.Result() {
                    @Override
                    public void ok(String sdp) {
                        JSObject r = new JSObject();
                        r.put("sdp", sdp);
                        call.resolve(r);
                    }

                    @Override
                    public void error(String m) {
                        call.reject(m);
                    }
                });
    }

    @PluginMethod
    public void setAnswer(PluginCall call) {
        // Resolves at once. The engine applies the answer asynchronously and ignores unknown
        // viewer ids, so failures never reach JavaScript.
        ShareEngine.INSTANCE.setAnswer(call.getString("viewerId"), call.getString("sdp"));
        call.resolve();
    }

    @PluginMethod
    public void addIce(PluginCall call) {
        // A missing sdpMLineIndex defaults to 0.
        ShareEngine.INSTANCE.addIce(
                call.getString("viewerId"),
                call.getString("candidate"),
                call.getString("sdpMid"),
                call.getInt("sdpMLineIndex", 0));
        call.resolve();
    }

    @PluginMethod
    public void closePeer(PluginCall call) {
        ShareEngine.INSTANCE.closePeer(call.getString("viewerId"));
        call.resolve();
    }

    @PluginMethod
    public void setQuality(PluginCall call) {
        // fps and bitrate keep their current values when omitted.
        ShareEngine.INSTANCE.fps = call.getInt("fps", ShareEngine.INSTANCE.fps);
        ShareEngine.INSTANCE.bitrateBps =
                call.getInt("bitrate", ShareEngine.INSTANCE.bitrateBps / 1_000_000) * 1_000_000;
        // Only the encoder limits of existing senders change; the capturer keeps the frame rate it
        // was started with.
        ShareEngine.INSTANCE.applyQualityAll();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // Stopping the service also makes its onDestroy call ShareEngine.stop. The second stop
        // finds every resource field null and only clears the already empty state.
        ctx.stopService(new Intent(ctx, ShareService.class));
        ShareEngine.INSTANCE.stop();
        call.resolve();
    }
}
