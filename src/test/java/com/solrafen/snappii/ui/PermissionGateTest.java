package com.solrafen.snappii.ui;

import android.app.*;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.permissions.RequiredPermissionsActivity;
import com.solrafen.snappii.utils.PermissionsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] perms = PermissionsHelper.getRequiredPermissions();

    private RequiredPermissionsActivity gate() {
        Intent start = RequiredPermissionsActivity.makeStartIntent(app, new Intent("next.screen"));
        return Robolectric.buildActivity(RequiredPermissionsActivity.class, start).setup().get();
    }

    @Test
    public void grantedGoesOnAtOnce() {
        shadowOf(app).grantPermissions(perms);
        RequiredPermissionsActivity a = gate();
        assertEquals("next.screen", shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
        assertTrue(new File(app.getExternalFilesDir(null), "storage").isDirectory());
    }

    @Test
    public void deniedOffersSettingsAndClose() {
        shadowOf(app).denyPermissions(perms);
        RequiredPermissionsActivity a = gate();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_request).getVisibility()); // never asked yet
        answer(a, -1);
        assertEquals(View.GONE, a.findViewById(R.id.btn_request).getVisibility());
        a.findViewById(R.id.btn_settings).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        a.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void requestGoesOnOnceGranted() {
        shadowOf(app).denyPermissions(perms);
        RequiredPermissionsActivity a = gate();
        answer(a, -1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_settings).getVisibility());
        shadowOf(app).grantPermissions(perms);
        answer(a, 0);
        assertEquals("next.screen", shadowOf(a).getNextStartedActivity().getAction());
    }

    // Taps Request; the system's permission screen answers result for each
    private void answer(RequiredPermissionsActivity a, int result) {
        a.findViewById(R.id.btn_request).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result, result}));
    }
}
