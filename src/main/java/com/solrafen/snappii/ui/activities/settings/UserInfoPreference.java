/*
 * A settings row with no fixed title; update() sets it to log in or log out, depending on the
 * application's current user.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class UserInfoPreference extends Preference {

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * "Login" while nobody is logged in, else "Logout (name)".
     */
    public void update() {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        // A reference comparison with the EMPTY_USER sentinel decides the logged-out case.
        if (info == UserLoginInfo.EMPTY_USER) {
            setTitle(Utils.getLocalString("loginButton", "Login"));
        } else {
            setTitle(Utils.getLocalString("logoutButton", "Logout") + " ("
                    + StringUtils.defaultIfBlank(info.getName(), info.getUserName()) + ")");
        }
    }
}
