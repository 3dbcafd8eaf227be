/*
 * Notification contract with a single operation: unregister the given sender id.
 */
package com.solrafen.snappii.application;

import android.content.Context;

public interface NotificationSupport {
    void unregister(Context context, String senderId);
}
