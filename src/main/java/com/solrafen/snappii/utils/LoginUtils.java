package com.solrafen.snappii.utils;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.UserLoginInfo;

public class LoginUtils {

    // Forgets the stored user, then unregisters from push for the config's sender id.
    public static void logout() {
        SnappiiApplication app = SnappiiApplication.getInstance();
        app.setUserInfo(UserLoginInfo.EMPTY_USER);
        SnappiiAppModule module = app.getAppModule();
        if (module != null && module.getConfig() != null) {
            module.getNotificationSupport().unregister(SnappiiApplication.getContext(), module.getConfig().getSenderId());
        }
    }
}
