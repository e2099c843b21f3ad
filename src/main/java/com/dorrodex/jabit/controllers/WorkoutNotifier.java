package com.dorrodex.jabit.controllers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.app.Notification;

import com.dorrodex.jabit.MainActivity;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;

/**
 * Owns one ongoing, silent notification for a running workout, which show, updateProgress and
 * cancel all address through notification id 1.
 */
class WorkoutNotifier {
    private final NotificationManager notificationManager;
    private final Notification.Builder builder;
    private final Context context;

    public WorkoutNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code comes from the current time cast to int, and tapping the notification
        // brings the existing main activity forward.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                (int)System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android O and later the "default" channel is created with lights, vibration and sound
        // off, so frequent progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "default";
            CharSequence channelName = "Default Notification Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The title and text are sample values shown until the first updateProgress call replaces
        // them.
        builder = new Notification.Builder(context, "default")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setChannelId("default")
                .setContentTitle("Interval 3/23: Hard")
                .setContentText("Time remaining: 3:12");
    }

    /**
     * Posts the builder's current content under id 1; posting again replaces the notification
     * instead of adding one.
     */
    public void show() {
        notificationManager.notify(1, builder.build());
    }

    /**
     * The index is zero-based and shown one-based, so index 2 of 23 with intensity "Hard" fills
     * the title resource with 3, 23 and "Hard".
     */
    public void updateProgress(int intervalIndex, int numIntervals, String intensity, int timeLeft) {
        builder.setContentTitle(context.getString(R.string.notification_title, intervalIndex + 1, numIntervals, intensity));
        // The remaining time is formatted with DisplayUtils.formatDuration before being put into
        // the content text.
        builder.setContentText(context.getString(R.string.notification_content, DisplayUtils.formatDuration(timeLeft)));
        notificationManager.notify(1, builder.build());
    }

    /**
     * Removes the notification posted under id 1, if any.
     */
    public void cancel() {
        notificationManager.cancel(1);
    }
}
