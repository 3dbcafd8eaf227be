/*
 * Base notification support whose unregister deletes this app instance's GCM token for the given
 * sender id.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

public abstract class AbstractNotificationSupport implements NotificationSupport {


    @Override
    public void unregister(final Context context, final String senderId) {
        final InstanceID instanceID = InstanceID.getInstance(context);

        // deleteToken blocks, so it runs on a new thread; failures are only printed, and the
        // caller is never told.
        Thread unregisterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    instanceID.deleteToken(senderId, "GCM");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        unregisterThread.start();

    }

}
