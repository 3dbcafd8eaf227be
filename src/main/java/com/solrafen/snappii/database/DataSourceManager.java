package com.solrafen.snappii.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.SnappiiApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records of the data sources, kept as JSON in SharedPreferences; memory holds only a cache.
 */
public class DataSourceManager {
    private static final DataSourceManager INSTANCE = new DataSourceManager();
    private final Map<Integer, List<Map<String, String>>> cache = new HashMap<Integer, List<Map<String, String>>>();

    public static DataSourceManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return SnappiiApplication.getContext().getSharedPreferences("data_sources", Context.MODE_PRIVATE);
    }

    public synchronized List<Map<String, String>> getRecords(int dataSourceId) {
        List<Map<String, String>> records = cache.get(dataSourceId);
        if (records == null) {
            String json = prefs().getString("ds_" + dataSourceId, null);
            records = json == null ? new ArrayList<Map<String, String>>()
                    : new Gson().<List<Map<String, String>>>fromJson(json, new TypeToken<List<Map<String, String>>>() {
            }.getType());
            cache.put(dataSourceId, records);
        }
        return records;
    }

    public synchronized void putRecords(int dataSourceId, List<Map<String, String>> records) {
        prefs().edit().putString("ds_" + dataSourceId, new Gson().toJson(records)).apply();
        cache.put(dataSourceId, records);
    }

    public synchronized void clearMemoryCache() {
        cache.clear();
    }
}
