package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A start screen: onCreate hands the launching intent to handleIntent.
 */
public class BaseStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent(), savedInstanceState);
    }

    protected void handleIntent(Intent intent, Bundle savedInstanceState) {
    }
}
