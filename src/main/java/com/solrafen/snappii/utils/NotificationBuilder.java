/*
 * Builds, without posting, a notification from the given icon, texts, time, tap intent and
 * auto-cancel flag. On API 26 and later it first registers the "messages" channel and gives the
 * sound to the channel; below that it gives the sound to the builder.
 */
package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class NotificationBuilder {

    private static final String CHANNEL_ID = "messages";

    @SuppressWarnings("deprecation")
    public static Notification build(Context context, int icon, String title, String ticker, String text, Uri sound,
                                     long when, PendingIntent intent, boolean autoCancel) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26+ posts only through a channel, which also carries the sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT);
            // Android keeps a channel's sound from when the channel was first created; creating
            // the same id again leaves it unchanged.
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // The context-only constructor is deprecated from API 26, hence the suppressed
            // warning; this branch runs only below that level.
            builder = new Notification.Builder(context).setSound(sound);
        }
        return builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(text)
                .setWhen(when)
                .setContentIntent(intent)
                .setAutoCancel(autoCancel)
                .build();
    }
}
