/*
 * Runs the video download queue as an Android service, one video at a time. download adds a video
 * to DownloadManager's downloading list; when idle, downloadNext picks the first video not flagged
 * error or paused. downloadItem then wraps that video in a DownloadInstance with the shared
 * callback. The callback's handlers update the lists and flags, notify the optional stateWatcher
 * and finishCallback, and move on to the next video after a finish or an error. A static service
 * field exposes the running instance to fragments, a StepRunner refreshes the progress
 * notification, and a "pause" broadcast stops the active download.
 */
package com.minezo;

import Callbacks.DownloadCallback;
import Callbacks.DownloadWatcherCallback;
import Callbacks.FinishCallback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.List;

import utils.DownloadInstance;
import utils.DownloadManager;
import utils.StepRunner;
import utils.Video;

public class DownloadService extends DownloadServiceBase {
    private final IBinder binder = new DownloadBinder();
    private static final String TAG = "DownloadService";
    boolean binded = false;
    /**
     * Shared by every DownloadInstance this service creates; it is built in onCreate, so downloads
     * rely on onCreate having run.
     */
    DownloadCallback callback;
    /**
     * The active download, or null when idle; isDownloading, download, resume and the callback
     * handlers all test this to decide whether a download is running.
     */
    public DownloadInstance dnInstance;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is alive.
     */
    public static DownloadService service;
    /**
     * A single slot: whoever assigns last receives the notice, and null means no one does.
     */
    public FinishCallback finishCallback;
    public DownloadWatcherCallback stateWatcher;


    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    NotificationManager notifManager;

    StepRunner stepRunner;

    /**
     * The runnable ends itself once dnInstance is null by stopping the runner and clearing the
     * field; otherwise it refreshes the notification from the active instance and calls nextStep.
     */
    void startNotificationUpdater(){
        stepRunner = new StepRunner(1000, new Runnable() {
            @Override
            public void run() {

                if(dnInstance == null && stepRunner != null) {
                    stepRunner.stop();
                    stepRunner = null;
                }
               else if(stepRunner != null) {
                    updateNotification(dnInstance);
                    stepRunner.nextStep();
                }
            }
        });
        stepRunner.start();
    }

    /**
     * Static, so fragments can check it without a service reference; returns false when the
     * service is not running.
     */
    public static boolean isDownloading(){
        return service != null && service.dnInstance != null;
    }

    /**
     * Overwrites dnInstance without checking it. download, resume and the progress screen reach
     * here only when dnInstance is null, and the finish and error handlers clear it first.
     */
    public void downloadItem(Video video){
        dnInstance = new DownloadInstance(video, callback);
        if(stateWatcher != null)
            stateWatcher.onDownloadStart(video);
        showNotification();
        startNotificationUpdater();
    }

    public void setStateWatcher(DownloadWatcherCallback stateWatcher) {
        this.stateWatcher = stateWatcher;
    }

    void registerNotificationButtonClicks() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pause");
        registerReceiver(notificationClickReceiver, filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        registerNotificationButtonClicks();
        callback = new DownloadCallback() {
            @Override
            public void onDownloadFinished(Video video) {
                hideNotification();
                DownloadManager.saveDownloading();

                Toast.makeText(App.getInstance(), "download finished", Toast.LENGTH_LONG).show();
                Log.e("tag1","download finished callback " + video);
                // Cleared and removed from the downloading list before downloadNext runs, because
                // the finished video still has error and paused set to false and would otherwise
                // be picked again.
                dnInstance = null;
                DownloadManager.removeFromDownloading(video);
                if(stateWatcher != null)
                    stateWatcher.onDownloadFinished(video);
                downloadNext();
                // Added to the finished list before finishCallback fires, so the rebuild on the
                // downloaded screen includes this video.
                DownloadManager.addToDownloads(video,0);
                if(finishCallback!=null)
                    finishCallback.onFinish();
                createNotification(video.name, "download finished.");
            }

            @Override
            public void onError(int error) {
                hideNotification();

                Toast.makeText(App.getInstance(), "download Error " +error, Toast.LENGTH_LONG).show();
                if(dnInstance != null) {
                    // Setting the error flag makes downloadNext skip this video, so the queue
                    // moves on instead of picking it again.
                    dnInstance.video.error = true;
                    DownloadManager.saveDownloading();
                    dnInstance = null;
                }
                if(stateWatcher != null)
                    stateWatcher.onError(error);
                downloadNext();
            }

            @Override
            public void onStopped() {
                hideNotification();

                if(dnInstance != null) {
                    // downloadNext skips paused videos, and unlike the error path no next download
                    // starts here, so pausing halts the whole queue.
                    dnInstance.video.paused = true;
                    DownloadManager.saveDownloading();
                    dnInstance = null;
                }
                if(stateWatcher != null)
                    stateWatcher.onStopped();
            }

            @Override
            public void onProgress(int progress) {
                if(stateWatcher != null)
                    stateWatcher.onProgress(progress);
            }
        };
    }

    private BroadcastReceiver notificationClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("pause".equals(intent.getAction())){
                pause();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that isDownloading and the fragments stop treating the service as available.
        service = null;
        if(stepRunner != null) {
            stepRunner.stop();
            stepRunner = null;
        }
        unregisterReceiver(notificationClickReceiver);
        Log.e(TAG, "onDestroy");

    }


    @Override
    public IBinder onBind(Intent intent) {

        Log.e(TAG, "onBind");
        binded = true;
        return binder;
    }

    public void finish() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Queues the video; if a download is already active, the video waits until a finish or error
     * handler calls downloadNext.
     */
    public void download(Video video){
        Log.e("tag1","adding video to download " + video.link);
        DownloadManager.addToDownloading(video,0);
        if(dnInstance == null)
            downloadNext();
    }
    /**
     * Takes the first video that is not failed and not paused; with none left it does nothing.
     * Finished videos have already left the downloading list.
     */
    public void downloadNext() {
        List<Video> downloading = DownloadManager.getDownloading();
        Log.e("tag1","checking videos to download " +downloading.size());

        // List order sets priority: the earliest eligible entry wins and the loop stops there, so
        // only one download starts.
        for (int i=0;i<downloading.size();i++) {
            if(!downloading.get(i).error && !downloading.get(i).paused) {
                Log.e("tag1","downloading video " + downloading.get(i).name );
                downloadItem(downloading.get(i));
                break;
            }
        }
    }


    /**
     * Does nothing while a download is active, and like downloadNext it keeps skipping videos
     * flagged paused.
     */
    public void resume() {
        if(dnInstance == null)
            downloadNext();
    }
    /**
     * pause itself changes no flags; the paused flag is set in the callback's onStopped.
     */
    public void pause() {
        if(dnInstance!=null){
            dnInstance.stop();
        }
    }

    /**
     * When idle, the speed is "0" and the progress below is 0.
     */
    public String getDownloadSpeedStr(){
        if(dnInstance != null)
            return dnInstance.getDownloadSpeedStr();
        return "0";
    }
    public int getDownloadProgress(){
        if(dnInstance != null)
            return dnInstance.getDownloadProgress();
        return 0;
    }
    public  void createNotification(String aMessage, String text) {

        // Math.random()*100000 truncates to 0..99999, so IDs fall in 100..100099; for example, 0.5
        // gives 50000+100 = 50100. Each call usually gets a new ID, so finished-download
        // notifications stack rather than replace each other.
        final int NOTIFY_ID = (int) (Math.random() * 100000) + 100; // ID of notification

        Intent downloadsIntent = new Intent(this, DownloadsActivity.class);
        downloadsIntent.putExtra("page",1);
        Intent parentIntent = new Intent(this, WebsitesActivity.class);
        // The back stack puts WebsitesActivity, with its declared parents, under DownloadsActivity
        // opened at page 1, so pressing Back from the notification's target lands on the websites
        // screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(parentIntent);
        stackBuilder.addNextIntent(downloadsIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // updates its extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        if(notifManager == null)
            notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once; later calls find it and reuse it.
            NotificationChannel channel = notifManager.getNotificationChannel("my_package_channel_1");
            if (channel == null) {
                channel = new NotificationChannel("my_package_channel_1", "my_package_channel", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("my_package_first_channel");
                channel.enableVibration(true);
                channel.setLightColor(Color.GREEN);
                channel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
                notifManager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(this, "my_package_channel_1")
                    .setContentTitle(aMessage) // required
                    .setSmallIcon(android.R.drawable.ic_popup_reminder) // required
                    .setContentText(text) // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(aMessage)
                    .setVibrate(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
        } else {

            // Before Android O there are no channels, so high priority is set on the builder
            // instead.
            builder = new NotificationCompat.Builder(this)
                    .setContentTitle(aMessage)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(aMessage)
                    .setVibrate(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L})
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = builder.build();
        notifManager.notify(NOTIFY_ID, notification);
    }
}
