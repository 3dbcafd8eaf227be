/*
 * A settings row for profile editing; update() sets whether it is enabled from the application's
 * current user.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;

public class UpdateProfilePreference extends Preference {

    public UpdateProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(Utils.getLocalString("updateProfile", "Update profile"));
    }

    /**
     * Enabled only for a logged-in, non-anonymous user.
     */
    public void update() {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        // The check compares by reference against the EMPTY_USER sentinel, so only that exact
        // object counts as logged out.
        setEnabled(info != UserLoginInfo.EMPTY_USER && !info.isAnonymous());
    }
}
