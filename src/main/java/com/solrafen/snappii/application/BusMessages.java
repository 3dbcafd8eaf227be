/*
 * Message types for the event bus; UserCredentialsProvider posts UserInfoChanged after each store,
 * with EMPTY_USER in place of null.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.config.UserLoginInfo;

public class BusMessages {

    public static class RefreshApplication {
    }

    public static class UserInfoChanged {
        public final UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }
    }
}
