/*
 * Runs as a started foreground service that shows an ongoing, low-importance notification while
 * the screen is being shared. It reports back through two static, one-shot callbacks that the
 * screen-capture plugin sets before it starts the service. onStartCommand promotes the service to
 * the foreground, then runs exactly one of the two callbacks and clears both. onDestroy clears
 * them too, so a callback never outlives the start request it was set for.
 */
package com.quavezo.ai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class QuavezoCaptureService extends Service {
    /**
     * Receives the RuntimeException thrown by startForeground, so the code that started the
     * service can report the failure to its own caller.
     */
    public interface ForegroundFailureCallback {
        void onFailure(RuntimeException exception);
    }

    /**
     * These are static so the plugin can hand them over without binding. Each one is read once and
     * cleared before it runs, so a later start command does not run it again.
     */
    public static Runnable foregroundReadyCallback;
    public static ForegroundFailureCallback foregroundFailureCallback;

    private static final String CHANNEL_ID = "quavezo-live-screen";
    private static final int NOTIFICATION_ID = 8401;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O. onStartCommand builds its notification
        // on the same CHANNEL_ID, so the channel has to exist before the first start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Quavezo screen sharing",
                NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("Quavezo is sharing your screen")
            .setContentText("Tap Stop in Quavezo Live to end sharing.")
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android R the microphone type is added to media projection. Before Q the
                // two-argument startForeground is used, because typed foreground services start at
                // Q.
                int serviceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                startForeground(NOTIFICATION_ID, notification, serviceType);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException error) {
            // Both callbacks are cleared before the failure callback runs, so nothing left behind
            // can start a projection later; stopSelf(startId) then ends this start request.
            ForegroundFailureCallback failureCallback = foregroundFailureCallback;
            foregroundFailureCallback = null;
            foregroundReadyCallback = null;
            if (failureCallback != null) failureCallback.onFailure(error);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        foregroundFailureCallback = null;
        Runnable callback = foregroundReadyCallback;
        foregroundReadyCallback = null;
        if (callback != null) callback.run();
        // START_NOT_STICKY keeps Android from recreating the service after killing it, so it runs
        // only when the plugin starts it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        foregroundReadyCallback = null;
        foregroundFailureCallback = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients can only start and stop this service.
        return null;
    }
}
