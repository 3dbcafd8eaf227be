package com.solrafen.snappii.database;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.ArrayList;
import java.util.List;

public class DataSourceUtils {
    private static final String TAG = DataSourceUtils.class.getSimpleName();

    // Web-service data sources whose oAuthMode is other than "none".
    private static List<DataSource> oAuthDataSources() {
        List<DataSource> result = new ArrayList<DataSource>();
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            for (DataSource ds : config.getDataSources()) {
                if (ds.getType() == DataSource.Type.WEB_SERVICE && ds.getWebSettings() != null
                        && !"none".equals(ds.getWebSettings().getoAuthMode())) {
                    result.add(ds);
                }
            }
        }
        return result;
    }

    public static boolean hasDataSourceWithOAuth() {
        return !oAuthDataSources().isEmpty();
    }

    // Blocking: call off the main thread. A failed logout is logged and the rest go on.
    public static void logoutFromOAuthDataSources() {
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(SnappiiApplication.getInstance().getProcessorUrl());
        for (DataSource ds : oAuthDataSources()) {
            try {
                requestor.logoutOAuth(ds.getId());
            } catch (Exception e) {
                Log.e(TAG, "OAuth logout of " + ds.getId(), e);
            }
        }
    }
}
