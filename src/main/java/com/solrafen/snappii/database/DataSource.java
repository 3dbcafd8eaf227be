package com.solrafen.snappii.database;

public class DataSource {
    private int id;
    private String name;
    private Type type;
    private WebSettings webSettings;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public WebSettings getWebSettings() {
        return webSettings;
    }

    public enum Type {
        WEB_SERVICE, LOCAL
    }

    public static class WebSettings {
        // "none" when the web service needs no OAuth sign-in.
        private String oAuthMode;

        public String getoAuthMode() {
            return oAuthMode;
        }
    }
}
