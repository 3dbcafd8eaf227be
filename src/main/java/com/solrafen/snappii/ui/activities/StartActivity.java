/*
 * Forwards launch to the splash screen: after the base handling it starts SplashScreen with any
 * extras copied from this activity's intent, then finishes itself.
 */
package com.solrafen.snappii.ui.activities;

import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends BaseStartActivity {

    @Override
    protected void handleIntent(Intent intent, Bundle savedInstanceState) {
        super.handleIntent(intent, savedInstanceState);
        Intent start = new Intent(this, SplashScreen.class);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            start.putExtras(extras);
        }
        startActivity(start);
        finish();
    }
}
