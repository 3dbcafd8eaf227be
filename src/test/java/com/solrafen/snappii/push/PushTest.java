/*
 * Feeds incoming message intents to SnappiiGcmListenerService and checks the notifications it
 * posts, the intent each one opens, and the NotificationViewActivity screen built from that
 * intent. Notifications pile up in the shadow NotificationManager across receive calls within one
 * test, so the second message is found by its text rather than by position. A separate test checks
 * that logging out replaces the instance-ID push token.
 */
package com.solrafen.snappii.push;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.gcm.SnappiiGcmListenerService;
import com.solrafen.snappii.settings.SettingsTest;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.LoginUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    SnappiiApplication app = SnappiiApplication.getInstance();

    /**
     * Builds one message from alternating key and value strings, so extras must come in pairs; the
     * list returned holds every notification posted so far, not just the one for this message.
     */
    List<Notification> receive(String... extras) {
        Intent message = new Intent();
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        // Runs the service once with the message, as a delivery would.
        Robolectric.buildService(SnappiiGcmListenerService.class, message).create().startCommand(0, 1);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void messageWithIdIsNotifiedAndShown() throws Exception {
        Notification n = receive("id", "7", "payload", "Hello", "image", "http://127.0.0.1:18642/i.png").get(0);
        assertEquals("Message Received", n.tickerText.toString());
        assertEquals("Notification from Geo Stamp", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("id"));
        // No url extra was sent, so the tap intent carries an empty string rather than null.
        assertEquals("", tap.getStringExtra("url"));
        Thread.sleep(5);
        // Filtering by text is needed because getAllNotifications also returns the first message's
        // notification.
        Intent second = receive("id", "8", "payload", "Bye").stream().filter(m -> "Bye".equals(m.extras.getString(
                Notification.EXTRA_TEXT))).findFirst().map(m -> shadowOf(m.contentIntent).getSavedIntent()).get();
        assertEquals("Bye", second.getStringExtra("text"));
        // The second message had no image, so the image extra is an empty string.
        assertEquals("", second.getStringExtra("image"));

        // The url extra is set on the saved tap intent by hand so the activity has a URL to show.
        tap.putExtra("url", "http://example.com");
        NotificationViewActivity view = Robolectric.buildActivity(NotificationViewActivity.class, tap).setup().get();
        assertEquals("Hello", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
        assertEquals("http://example.com", ((TextView) view.findViewById(R.id.notification_url)).getText().toString());
        // The image view is visible because the first message carried an image extra.
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_image).getVisibility());
    }

    @Test
    public void messageWithoutIdPostsNothing() {
        // Without an id extra the service posts no notification at all.
        assertTrue(receive("payload", "Hello").isEmpty());
    }

    @Test
    public void logoutDeletesThePushToken() throws Exception {
        SettingsTest.loadApp();
        InstanceID id = InstanceID.getInstance(app);
        // The token is read before logout so the change can be detected afterward.
        String token = id.getToken("123456789012", "GCM");
        LoginUtils.logout();
        // The token may still be the old one right after logout returns, so this polls up to 100
        // times with 20 ms sleeps, about two seconds, before the final check.
        for (int i = 0; i < 100 && token.equals(id.getToken("123456789012", "GCM")); i++) Thread.sleep(20);
        assertNotEquals(token, id.getToken("123456789012", "GCM"));
    }
}
