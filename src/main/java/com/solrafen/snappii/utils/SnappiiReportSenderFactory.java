/*
 * Supplies ACRA with its report sender: every configuration gets an EmailIntentSender, which hands
 * the crash report to an email app through an intent.
 */
package com.solrafen.snappii.utils;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.EmailIntentSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Crash reports are mailed to the annotation's mailTo.
 */
public class SnappiiReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new EmailIntentSender(config);
    }
}
