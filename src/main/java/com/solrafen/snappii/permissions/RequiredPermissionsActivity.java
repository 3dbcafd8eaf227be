/*
 * Holds the user on a screen until a set of required permissions is granted, then forwards to an
 * intent supplied by the caller. That target intent arrives as the "nextIntent" extra. onCreate
 * and every onResume recheck the permissions; if all are held, the target is started and this
 * screen closes. Otherwise the layout offers close, request and settings buttons. Whether request
 * or settings shows depends on whether the user has been asked yet and whether every permission
 * still warrants a rationale.
 */
package com.solrafen.snappii.permissions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.PermissionsHelper;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;

public class RequiredPermissionsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = RequiredPermissionsActivity.class.getSimpleName();
    private Button btnClose;
    private Button btnRequest;
    private Button btnSettings;
    private Intent nextIntent;
    private boolean requested;

    public static Intent makeStartIntent(Context context, Intent nextIntent) {
        // Because the application context is used, FLAG_ACTIVITY_NEW_TASK lets callers start this
        // intent from a context that is not an Activity.
        Intent intent = new Intent(context.getApplicationContext(), RequiredPermissionsActivity.class);
        intent.putExtra("nextIntent", nextIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nextIntent = getIntent().getParcelableExtra("nextIntent");
        // When everything is already granted, the screen forwards at once without inflating the
        // layout or wiring the buttons.
        if (checkPermission(this)) {
            startNextActivity();
        } else {
            setContentView(R.layout.activity_start);
            btnClose = (Button) findViewById(R.id.btn_close);
            btnRequest = (Button) findViewById(R.id.btn_request);
            btnSettings = (Button) findViewById(R.id.btn_settings);
            btnClose.setOnClickListener(this);
            btnRequest.setOnClickListener(this);
            btnSettings.setOnClickListener(this);
        }
    }

    private void startNextActivity() {
        // The file manager is initialised only here, after a permission check or grant has
        // succeeded. finish then drops this screen from the back stack.
        SnappiiApplication.getInstance().getFileManager().init(this);
        startActivity(nextIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecking on every resume picks up grants the user made on the system settings page.
        if (checkPermission(this)) {
            startNextActivity();
        } else {
            chooseVisibleButton();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_request:
                requestForPermissions();
                break;
            case R.id.btn_settings:
                goToSettings();
                break;
        }
    }

    public static boolean checkPermission(Context context) {
        final String[] permissions = PermissionsHelper.getRequiredPermissions();
        return PermissionsHelper.checkPermissions(context, permissions);
    }

    /**
     * Returns true only if every listed permission warrants a rationale, and the first one that
     * doesn't ends the loop. For example, [camera: true, location: false] gives false, and an
     * empty array gives true.
     */
    protected boolean shouldShowRequestPermissionRationale(String... permissions) {
        boolean shouldShowForAll = true;
        for (String permission : permissions) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (!shouldShowRequest) {
                shouldShowForAll = false;
                break;
            }
        }
        return shouldShowForAll;
    }

    private void chooseVisibleButton() {
        boolean shouldShowRequest = !requested || shouldShowRequestPermissionRationale(
                PermissionsHelper.getRequiredPermissions());
        // Until the user has been asked, the request button shows. After that, if any permission
        // no longer warrants a rationale, the settings button replaces the request button.
        btnRequest.setVisibility(shouldShowRequest ? View.VISIBLE : View.GONE);
        // Exactly one of request or settings is visible at a time.
        btnSettings.setVisibility(!shouldShowRequest ? View.VISIBLE : View.GONE);
    }

    private void requestForPermissions() {
        // Set before the request so later button choices consult the rationale instead of always
        // showing the request button.
        requested = true;
        PermissionDispatcher.getInstance(this).request(PermissionsHelper.getRequiredPermissions())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGranted) {
                        // A denial re-evaluates which button shows, while errors from the
                        // dispatcher are only logged and leave the buttons as they are.
                        if (isGranted) {
                            startNextActivity();
                        } else {
                            chooseVisibleButton();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                    }
                });
    }

    /**
     * Opens this app's details page in system settings. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that page out of history and recents, and onResume rechecks the permissions when the user
     * returns.
     */
    private void goToSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}
