package com.solrafen.snappii.config;

// The default colours; the config carries no theme.
public class AppTheme {
    public int getNavBarColor() {
        return 0xFF3F51B5;
    }

    public int getForegroundColor() {
        return 0xFF212121;
    }
}
