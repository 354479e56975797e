/*
 * On each start command, creates the notification channel where supported, enters the foreground
 * with an ongoing notification, then starts engine capture and settles the plugin's pending start
 * with ok or the exception message. If that fails, the service stops itself. Destroying the
 * service stops the engine, which covers both the plugin's stop and the system ending the service.
 */
package com.velsatro.gameshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service (tipo mediaProjection) que mantém a captura de tela viva
 * enquanto o app vai para segundo plano, com uma notificação ativa durante a
 * transmissão.
 */
public class ShareService extends Service {

    private static final String CHANNEL = "gameshare_capture";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Transmissão de tela", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle("GameShare")
                .setContentText("Transmitindo a tela para os amigos")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .build();
        try {
            // The media-projection type exists only from Android Q; older versions pass 0.
            int type = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    : 0;
            // Foreground status is entered before startCapture, which is where the capturer is
            // built from the projection data.
            ServiceCompat.startForeground(this, 1, n, type);
            ShareEngine.INSTANCE.startCapture(this);
            if (ShareEngine.INSTANCE.pendingStart != null) {
                // Cleared after settling so a later start command cannot settle the same plugin
                // call twice.
                ShareEngine.INSTANCE.pendingStart.ok("ok");
                ShareEngine.INSTANCE.pendingStart = null;
            }
        } catch (Exception e) {
            if (ShareEngine.INSTANCE.pendingStart != null) {
                // String.valueOf turns a null exception message into the text "null".
                ShareEngine.INSTANCE.pendingStart.error(String.valueOf(e.getMessage()));
                ShareEngine.INSTANCE.pendingStart = null;
            }
            stopSelf();
        }
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Safe to reach after the plugin already called stop, since a second engine stop finds
        // nothing left to release.
        ShareEngine.INSTANCE.stop();
        super.onDestroy();
    }
}
