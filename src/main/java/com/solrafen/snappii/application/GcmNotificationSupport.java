/*
 * Default NotificationSupport an app module creates; all its behaviour comes from
 * AbstractNotificationSupport.
 */
package com.solrafen.snappii.application;

public class GcmNotificationSupport extends AbstractNotificationSupport {
}
