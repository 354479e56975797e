package com.velsatro.gameshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity under Robolectric and plays the web layer, the user and Android around it. */
public class BridgeHarness {
    public final MainActivity activity;
    /** Every script the native side sent to the web layer, in order. */
    public final List<String> scripts;
    public boolean grant = true;
    /** Runs as Android starts ShareService, after the prompt was answered. */
    public Runnable onServiceStart = () -> {};
    public ServiceController<ShareService> service;
    private final MessageHandler androidBridge;
    private int nextCallbackId = 1;

    public BridgeHarness() {
        // Stands in for the WebView package that a phone has installed.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        scripts = Shadow.<Scripts>extract(webView).scripts;
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Calls a ScreenShare method as the web layer does and returns the reply. */
    public String call(String method, String options) throws InterruptedException {
        return post("{\"type\":\"message\",\"callbackId\":\"c" + nextCallbackId++ + "\",\"pluginId\":\"ScreenShare\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Posts one message as Capacitor's JS does and returns its reply; a listener call gets none. */
    public String post(String message) throws InterruptedException {
        String callbackId = message.replaceAll(".*\"callbackId\":\"([^\"]*)\".*", "$1");
        int from = scripts.size();
        androidBridge.postMessage(message);
        return message.contains("\"addListener\"")
                ? await(null, from, 300)
                : await("\"callbackId\":\"" + callbackId + "\"", from, 10_000);
    }

    /** Plays Android's part until a script sent since index from holds text, and returns it. */
    public String await(String text, int from, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            pump();
            for (String script : scripts.subList(from, scripts.size())) {
                if (text != null && script.contains(text)) return script;
            }
            Thread.sleep(10);
        }
        if (text != null) throw new AssertionError("No script with " + text);
        return null;
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (prompt != null) {
            shadowOf(activity).receiveResult(prompt.intent,
                    grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? new Intent() : null);
        }
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        Intent started = android.getNextStartedService();
        if (started != null) {
            onServiceStart.run();
            service = Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);
        }
        Intent stopped = android.getNextStoppedService();
        if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
    }

    /** Records each script sent to the WebView; Robolectric's own shadow keeps only the last. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Stands in for the phone's WebView service-worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
