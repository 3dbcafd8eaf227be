/*
 * Reads the app id from the intent, then runs a DefaultAppLoader on a background AsyncTask while a
 * progress dialog covers the screen. The task catches any exception and returns it instead of
 * throwing, so onPostExecute, back on the main thread, can choose the next step: a null result
 * means success, and anything else is an error to show. The loader gets the application context
 * and a requestor built on the application's processor URL.
 */
package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.DefaultAppLoader;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.permissions.RequiredPermissionsActivity;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.utils.Utils;

/**
 * Loads the app (extra "appId", else the bundled config's app) behind a progress dialog, then
 * goes on through the permission gate to FormActivity. A failed load, such as an expired app,
 * shows its message and goes no further.
 */
public class SplashScreen extends BaseStartActivity {

    public static final String EXTRA_APP_ID = "appId";
    // app id of the bundled assets/config.json
    public static final int DEFAULT_APP_ID = 1001;

    @Override
    protected void handleIntent(Intent intent, Bundle savedInstanceState) {
        super.handleIntent(intent, savedInstanceState);
        // Without the extra, getIntExtra falls back to DEFAULT_APP_ID (1001).
        final int appId = intent.getIntExtra(EXTRA_APP_ID, DEFAULT_APP_ID);
        final CustomProgressDialog progressDialog = CustomProgressDialog.show(this,
                Utils.getLocalString("loadingText", "Loading..."), true);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    AppLoader loader = new DefaultAppLoader(getApplicationContext(), new AppLoadRequest(appId),
                            new NewSnappiiRequestor(SnappiiApplication.getInstance().getProcessorUrl()));
                    // The three steps run in this order on one loader; an exception from any of
                    // them skips the steps after it and becomes the task's result.
                    loader.init();
                    loader.prepareLoading();
                    loader.load();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                // The task can finish after the activity is destroyed, for example after Back;
                // returning early avoids touching its dialog or starting screens from a dead
                // activity.
                if (isDestroyed()) {
                    return;
                }
                // Dismissed before either branch, so it never stays over the next screen or over
                // the error dialog.
                progressDialog.dismissAllowingStateLoss();
                if (error == null) {
                    // FormActivity is not started directly: its intent is wrapped in
                    // RequiredPermissionsActivity's start intent, which receives it as the screen
                    // to go on to.
                    startActivity(RequiredPermissionsActivity.makeStartIntent(SplashScreen.this,
                            new Intent(SplashScreen.this, FormActivity.class)));
                    // Finishing removes the splash from the back stack once loading has succeeded.
                    finish();
                } else {
                    showError(error.getMessage());
                }
            }
        }.execute();
    }

    /**
     * The dialog cannot be cancelled, so Back does not dismiss it; the only way out is OK, which
     * finishes the activity.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
