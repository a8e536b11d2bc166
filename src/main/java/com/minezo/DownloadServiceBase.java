/*
 * Keeps a foreground download notification built from a custom layout and refreshes it with a
 * download's progress. showNotification creates the channel on newer Android versions, builds the
 * notification, wires the layout's action view to a "pause" broadcast and enters the foreground
 * under id 1. updateNotification then rewrites the progress bar, status and title and posts again
 * under that same id. It does nothing until showNotification has run, and again after
 * stopForeground clears both the notification and its layout.
 */
package com.minezo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import utils.DownloadInstance;

/**
 * Base service for downloading the videos; handles the
 * foreground download notification.
 */
public class DownloadServiceBase extends Service {

    /**
     * Points at this instance from onCreate until onDestroy, so it is null outside the service's
     * lifetime.
     */
    public DownloadServiceBase service = null;

    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {

        super.onCreate();

        service = this;
    }

    @Override
    public void onDestroy() {

        //reset the value to null
        service = null;
        super.onDestroy();
    }

    /**
     * Leave foreground mode and completely remove the notification.
     */
    public void stopForeground(){

        // Removes the notification along with foreground state; clearing both fields makes
        // updateNotification return early until showNotification rebuilds them.
        stopForeground(true);
        notification = null;
        notificationLayout = null;
    }

    /**
     * Hide download notification
     */
    public void hideNotification(){
        // Unlike stopForeground(), keeps the notification and layout, so a later
        // updateNotification still posts again under id 1.
        stopForeground(true);
    }
    /**
     * Its decimal string form is the channel id used by both the channel and the builder.
     */
    static public int NOTIFICATION_CHANNEL_ID = 4565;
    Notification notification;
    RemoteViews notificationLayout;
    /**
     * Passed as the channel's user-visible name.
     */
    public static final String PRIMARY_NOTIF_CHANNEL = "default";
    void updateNotification(DownloadInstance di){

        // Guards calls made before showNotification or after stopForeground(); notificationLayout
        // is set whenever notification is.
        if (notification == null || di == null)
            return;

        // A chunked video gets an indeterminate bar; otherwise the bar shows the progress against
        // a maximum of 100.
        if (!di.video.chunked) {

            notificationLayout.setProgressBar(R.id.progressBar, 100, di.getDownloadProgress(), false);
        } else {

            notificationLayout.setProgressBar(R.id.progressBar, 100, di.getDownloadProgress(), true);
        }

        // Status reads as file size, two spaces, then the speed followed by "/s".
        String status = di.video.getFileSizeStr() + "  " + di.getDownloadSpeedStr() + "/s";

        notificationLayout.setTextViewText(R.id.status, status);
        notificationLayout.setTextViewText(R.id.title, di.video.name);
        notifyNotification();
    }
    void notifyNotification(){

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1 matches startForeground, so this replaces the foreground notification rather than
        // adding a second one.
        notificationManager.notify(1, notification);
    }

    public void dismissNotification(){

        stopForeground();
    }
    void showNotification() {

        createNotificationChannel();

        Log.e("tag1","service show notification");

        String bodyText = getString(R.string.app_name);
        // Before API 26 the builder takes no channel id and the notification is marked ongoing;
        // from API 26 it is tied to the channel created above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_layout);

            Intent selfIntent = new Intent(this, WebsitesActivity.class);
            Intent downloadIntent = new Intent(getApplicationContext(), DownloadsActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Back navigation from the downloads screen leads to WebsitesActivity and then its
            // declared parents.
            stackBuilder.addParentStack(WebsitesActivity.class);
            stackBuilder.addNextIntent(selfIntent);
            stackBuilder.addNextIntent(downloadIntent);

            PendingIntent contentPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            String notificationText = "Background recording working";
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(bodyText)
                    .setContentText(notificationText)
                    .setCustomContentView(notificationLayout)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentIntent(contentPendingIntent).setOngoing(true)
                    .build();

            // Tapping the layout's action view sends a broadcast with the action "pause".
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("pause"), 0);
            notificationLayout.setOnClickPendingIntent(R.id.action, pi);

            startForeground(1, notification);
        }
        else
        {

            Intent downloadIntent = new Intent(this, DownloadsActivity.class);
            Intent selfIntent = new Intent(this, WebsitesActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds WebsitesActivity together with its declared parent activities, then
            // DownloadsActivity on top.
            stackBuilder.addNextIntentWithParentStack(selfIntent);
            stackBuilder.addNextIntent(downloadIntent);

            PendingIntent contentPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            String chId = "" + NOTIFICATION_CHANNEL_ID;
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, chId);

            notificationLayout = new RemoteViews(getPackageName(),
                    R.layout.notification_layout);

            notification = notificationBuilder.setSmallIcon(R.drawable.ic_download)

                    .setContentTitle(bodyText)
                    .setContentText(bodyText)
                    .setCustomContentView(notificationLayout)
                    .setContentIntent(contentPendingIntent)
                    .build();

            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("pause"), 0);
            notificationLayout.setOnClickPendingIntent(R.id.action, pi);
            startForeground(1, notification);
        }
    }

    void setClickListener(String action, int viewId, RemoteViews contentView)
    {
        Intent intent = new Intent(action);
        // Request code 0 for every action, so PendingIntents differing only in action string stay
        // distinct by intent action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        contentView.setOnClickPendingIntent(viewId, pendingIntent);
    }

    void createNotificationChannel() {

        // Notification channels exist only from API 26, so older versions skip this entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String chId = "" + NOTIFICATION_CHANNEL_ID;
            NotificationChannel notificationChannel = new NotificationChannel(chId, PRIMARY_NOTIF_CHANNEL,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Values are alternating off and on durations in milliseconds, starting with an off
            // period.
            notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }
    }
}
