/*
 * Persists the logged-in user as Gson JSON under one key in the private "user_credentials"
 * preferences and announces every store on the default EventBus. Each read parses the JSON again.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.solrafen.snappii.config.UserLoginInfo;

import de.greenrobot.event.EventBus;

/**
 * The logged-in user, kept as JSON in preferences.
 */
public class UserCredentialsProvider {

    private static final String KEY_USER = "user";
    private final SharedPreferences prefs;

    public UserCredentialsProvider(Context context) {
        prefs = context.getSharedPreferences("user_credentials", Context.MODE_PRIVATE);
    }

    // null when nobody is stored
    public UserLoginInfo getUserInfo() {
        String json = prefs.getString(KEY_USER, null);
        // Each call returns a new object, so a read-back user is never the EMPTY_USER instance.
        return json == null ? null : new Gson().fromJson(json, UserLoginInfo.class);
    }

    // Storing EMPTY_USER (or null) removes the stored user.
    public void storeUserInfo(UserLoginInfo info) {
        // Identity comparison: only the EMPTY_USER instance itself clears the entry; a user with
        // the same contents is written as JSON.
        if (info == null || info == UserLoginInfo.EMPTY_USER) {
            // commit writes synchronously before the event below is posted, so subscribers that
            // read the preferences see the new state.
            prefs.edit().remove(KEY_USER).commit();
        } else {
            prefs.edit().putString(KEY_USER, new Gson().toJson(info)).commit();
        }
        // Null is posted as EMPTY_USER, so subscribers never receive a null loginInfo.
        EventBus.getDefault().post(new BusMessages.UserInfoChanged(info == null ? UserLoginInfo.EMPTY_USER : info));
    }
}
