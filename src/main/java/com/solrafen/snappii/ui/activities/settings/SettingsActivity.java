/*
 * Activity shell that places SettingsFragment in the content area once and closes itself when Up
 * is pressed.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts SettingsFragment; Up closes the screen.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so replacing it again
        // here would be redundant.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Home/Up item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
