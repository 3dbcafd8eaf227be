/*
 * Checks that the application sets up its services at start, and that launch walks StartActivity,
 * SplashScreen, RequiredPermissionsActivity and FormActivity in that order against a local
 * processor stub. Each activity is built from the intent the previous one started, and next()
 * waits for that intent by pumping the main looper. The form's title, visible menu titles and
 * visible view tree then go to standard output.
 */
package com.solrafen.snappii;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.processorstub.ProcessorServer;
import com.solrafen.snappii.permissions.RequiredPermissionsActivity;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;
import com.solrafen.snappii.ui.activities.FormActivity;
import com.solrafen.snappii.ui.activities.SplashScreen;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.utils.PermissionsHelper;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App start and launch; the README's start command runs launch() and prints the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void appStartCreatesTheServices() {
        SnappiiApplication app = SnappiiApplication.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertNotNull(SnappiiApplication.getFormManager());
        assertNotNull(app.getFileManager());
        assertNotNull(app.getDrawableManager());
        // The default distance unit is miles, and ACRA carries the screen width and diagonal as
        // custom data.
        assertEquals("mi", app.getDistanceUnits());
        int width = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(Integer.toString(width), ACRA.getErrorReporter().getCustomData("widthPixels"));
        assertNotNull(ACRA.getErrorReporter().getCustomData("diagonalInches"));
    }

    @Test
    public void launch() throws Exception {
        // Port 18642 matches the default processor URL asserted in ApplicationServicesTest.
        ProcessorServer.start(18642);
        // Granting exactly the permissions PermissionsHelper asks for at this SDK level lets the
        // permission screen go on to the form.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsHelper.getRequiredPermissions());
        Intent splash = next(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        Intent gate = next(Robolectric.buildActivity(SplashScreen.class, splash).setup().get());
        assertEquals(RequiredPermissionsActivity.class.getName(), gate.getComponent().getClassName());
        Intent form = next(Robolectric.buildActivity(RequiredPermissionsActivity.class, gate).setup().get());
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        // the host runs the services that loading started (the data-source sync fills the list item)
        Intent sync;
        // Drains every service the loading started; only the data-source sync is run,
        // synchronously on the test thread, and the rest are dropped.
        while ((sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (sync.getComponent().getClassName().equals(LocalDataSourceSynchronizeService.class.getName())) {
                Robolectric.buildIntentService(LocalDataSourceSynchronizeService.class, sync).handleIntent();
            }
        }
        // visible() shows the activity's window, and idle runs the work posted to the main looper
        // meanwhile.
        FormActivity screen = Robolectric.buildActivity(FormActivity.class, form).setup().visible().get();
        shadowOf(getMainLooper()).idle();

        // The output looks like "Main screen: Geo Stamp", then "Menu: [Settings]", then the
        // indented control tree; only visible menu items are listed.
        StringBuilder out = new StringBuilder("Main screen: ").append(screen.getActionBar().getTitle()).append("\nMenu:");
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) out.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        out.append("\nControls:");
        print(screen.findViewById(android.R.id.content), out, "\n  ");
        System.out.println(out);
        assertEquals("Geo Stamp", screen.getActionBar().getTitle().toString());
        assertTrue(out.toString().contains("[Settings]"));
    }

    /** Runs the main looper until the activity starts another one (the splash screen loads off the main thread). */
    static Intent next(Activity activity) throws InterruptedException {
        // Tries up to 200 rounds of idle plus a 50 ms sleep, about ten seconds, before failing;
        // the sleep lets the background load finish and post its result.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started by " + activity);
    }

    private static void print(View view, StringBuilder out, String indent) {
        // A hidden or gone view is skipped with its whole subtree; every TextView subclass,
        // buttons included, also prints its text.
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof ViewGroup) {
            // Each level adds two spaces: a LinearLayout holding a TextView reading Hi prints
            // LinearLayout on one line and TextView "Hi" two spaces further in on the next.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out, indent + "  ");
            }
        }
    }
}
