package com.solrafen.snappii.config;

public class UserLoginInfo {
    // Nobody logged in; callers compare against it by identity.
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();

    private String userName;
    private String name;
    private String email;
    private String token;
    private boolean anonymous;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}
