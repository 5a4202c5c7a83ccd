package de.selreto.android.scclib.etc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.ui.Drawables;
import app.ui.Strings;

/**
 * Service that hosts an overlay; while the overlay shows, the service runs in the foreground.
 */
public class OverlayService extends Service {

    private final OverlayBinder binder = new OverlayBinder();

    public class OverlayBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Shows the overlay's notification under id and keeps the service in the foreground.
     */
    public void updateNotification(int id, boolean alertOnce) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("de.selreto.android.avnc.notif.channel",
                    getString(Strings.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "de.selreto.android.avnc.notif.channel");
        } else
            builder = new Notification.Builder(this);
        builder.setSmallIcon(Drawables.ic_alpha).setContentTitle("alpha-vnc").setOnlyAlertOnce(alertOnce);
        startForeground(id, builder.build());
    }

    /**
     * Leaves the foreground; removeNotification drops the overlay's notification too.
     */
    public void stopForegroundNotification(int id, boolean removeNotification) {
        stopForeground(removeNotification);
    }
}
