/*
 * Turns each incoming push message that carries an "id" into a system notification, and messages
 * without one are logged and dropped. onMessageReceived pulls the payload text, link and image
 * from the message bundle. sendNotification packs them as extras into an intent for
 * NotificationViewActivity and wraps it in a PendingIntent that fires when the notification is
 * tapped. Send errors are only logged.
 */
package com.solrafen.snappii.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.snappii.geo_stamp.R;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;

public class SnappiiGcmListenerService extends GcmListenerService {

    private static final String TAG = SnappiiGcmListenerService.class.getName();

    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        Log.d(TAG, "GCM Message Receiver called from:" + from);

        String notificationId = data.getString("id");
        if (notificationId != null) {
            // Absent payload, url or image keys default to empty strings, so the extras handed on
            // are never null.
            final String text = data.getString("payload", "");
            String url = data.getString("url", "");
            String image = data.getString("image", "");

            Log.i(TAG, "Notification received (new API): " + text + ", id: " + notificationId
                    + ", url: " + url + ", image: " + image);

            sendNotification(notificationId, text, url, image);
        }
    }

    @Override
    public void onSendError(String msgId, String error) {
        // Nulls become empty strings so the log line shows blank fields rather than the word
        // "null".
        if (msgId == null) {
            msgId = "";
        }

        if (error == null) {
            error = "";
        }

        Log.d(TAG, "onRecoverableError: Id = " + msgId + ", error = " + error);
    }

    public void sendNotification(String id, String text, String url, String imageUrl) {
        try {
            String from = "Message Received";
            // The same timestamp is the notification time and, cast to int, the PendingIntent
            // request code. Differing request codes keep each message's PendingIntent, with its
            // own extras, apart from earlier ones.
            long when = System.currentTimeMillis();

            String packageName = this.getApplicationContext().getPackageName();
            String body = "Notification from " + Utils.getApplicationName(this, packageName);

            Intent notificationIntent = new Intent(this, NotificationViewActivity.class);
            notificationIntent.putExtra("text", text);
            notificationIntent.putExtra("id", id);
            notificationIntent.putExtra("url", url);
            notificationIntent.putExtra("image", imageUrl);

            PendingIntent contentIntent =
                    PendingIntent.getActivity(this, (int) when, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Notification notification = NotificationBuilder.build(this, R.drawable.app_logo, body,
                    from, text, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), when,
                    contentIntent, true);
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is only the millisecond field of the current time, 0 to 999. Posting with an
            // id that is already showing replaces that notification.
            int notificationMessageId = Calendar.getInstance().get(Calendar.MILLISECOND);
            notificationManager.notify(notificationMessageId, notification);

        } catch (Exception e) {
            // Any failure while building or posting is logged and swallowed, so no exception
            // leaves the listener.
            Log.e(TAG, "Create notification (new version): ", e);
        }


    }
}
