package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import de.greenrobot.event.EventBus;

/**
 * Fetches the records of each LOCAL data source of the loaded config into DataSourceManager.
 */
public class LocalDataSourceSynchronizeService extends IntentService {

    public LocalDataSourceSynchronizeService() {
        super("LocalDataSourceSynchronizeService");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LocalDataSourceSynchronizeService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return;
        }
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(SnappiiApplication.getInstance().getProcessorUrl());
        for (DataSource dataSource : config.getDataSources()) {
            if (dataSource.getType() == DataSource.Type.LOCAL) {
                try {
                    DataSourceManager.getInstance().putRecords(dataSource.getId(), requestor.getRecords(dataSource.getId()));
                } catch (Exception e) {
                    Log.w("LocalDataSync", "Data source " + dataSource.getId() + ": " + e.getMessage());
                }
            }
        }
        // The screens show the new records.
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }
}
