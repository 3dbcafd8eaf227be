/*
 * Looks up localized text through the application's LocalizationProvider with fallbacks, and an
 * installed package's label through PackageManager.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.LocalizationProvider;

public class Utils {

    public static String getLocalString(String key) {
        // The key doubles as the default, so an unknown key comes back unchanged.
        return getLocalString(key, key);
    }

    // The loaded localization, else the default given, else the key itself.
    public static String getLocalString(String key, String defaultValue) {
        SnappiiApplication app = SnappiiApplication.getInstance();
        // Each step tolerates null, so lookups work before an application instance or a provider
        // exists.
        LocalizationProvider provider = app != null ? app.getLocalizationProvider() : null;
        String text = provider != null ? provider.getString(key) : null;
        if (text != null) {
            return text;
        }
        return defaultValue != null ? defaultValue : key;
    }

    public static String getApplicationName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed yields its own package name.
            return packageName;
        }
    }
}
