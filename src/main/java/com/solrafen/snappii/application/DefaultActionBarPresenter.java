package com.solrafen.snappii.application;

import com.snappii.geo_stamp.R;

// The presenter of the app's own menu (settings, login, logout).
public class DefaultActionBarPresenter extends ActionBarPresenter {

    @Override
    public int getMenu() {
        return R.menu.form_menu;
    }
}
