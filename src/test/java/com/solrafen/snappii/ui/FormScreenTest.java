/*
 * Renders FormActivity over the app loaded from ProcessorServer, with the records of data source 1
 * cached, and checks computed and conditional fields, the action-bar menu and up button, login and
 * logout, drawing strokes, emailing a photo, adding list items to the cart, OAuth sign-in and
 * progress dialogs. The static helpers start, idle, until, find and text are also used by the
 * settings tests. until is the common way to wait for work done off the main thread: it polls a
 * condition and idles the main looper between checks. Several tests swap the app's Config for an
 * edited copy of the bundled JSON, which then applies to whatever the test does afterward.
 */
package com.solrafen.snappii.ui;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.snappii.geo_stamp.R;
import com.solrafen.processorstub.ProcessorServer;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.*;
import com.solrafen.snappii.config.*;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.FormActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.view.*;
import com.solrafen.snappii.values.SFormValue;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormScreenTest {
    private SnappiiApplication app;

    @Before
    public void load() throws Exception {
        ProcessorServer.start(18642);
        app = SnappiiApplication.getInstance();
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(app.getProcessorUrl());
        AppLoader loader = new DefaultAppLoader(app, new AppLoadRequest(1001), requestor).init();
        loader.prepareLoading();
        loader.load();
        // Copies data source 1's records from the server into DataSourceManager so the list
        // control has rows to show, such as Coffee.
        DataSourceManager.getInstance().putRecords(1, requestor.getRecords(1));
    }

    static FormActivity start() {
        // visible() attaches the window so views are laid out and have sizes, which drawsStrokes
        // needs for its bitmap; idling afterward runs posted work.
        FormActivity a = Robolectric.buildActivity(FormActivity.class).setup().visible().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, idling the main looper each time, so about five
     * seconds; the condition is checked once more at the end and fails the test if it never held.
     */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    /**
     * Depth-first, pre-order search: the root is tested first, then each child subtree in order,
     * and the first match wins; null means nothing matched.
     */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View text(View root, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches plain
        // strings.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Idling first lets pending menu updates apply before the item's visibility is read.
     */
    static boolean shown(Activity a, int item) {
        idle();
        return shadowOf(a).getOptionsMenu().findItem(item).isVisible();
    }

    static boolean up(Activity a) {
        // Up is shown only when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
        // options.
        return (a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void showsFormMenuUpAndSettings() {
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class).setup().visible();
        FormActivity a = controller.get();
        View root = a.findViewById(android.R.id.content);
        assertEquals("Geo Stamp", a.getActionBar().getTitle());
        assertNotNull(text(root, "6")); // total = qty * 2
        assertEquals(View.VISIBLE, text(root, "Big order").getVisibility());
        assertEquals(View.GONE, text(root, "Small order").getVisibility());
        assertTrue(shown(a, R.id.menu_settings) && shown(a, R.id.menu_login) && !shown(a, R.id.menu_logout));
        assertFalse(up(a));

        // Pushing a second form gives a back stack; pause and resume refresh the action bar, so up
        // appears and Login is hidden.
        SnappiiApplication.getFormManager().pushForm(new SFormValue("form_home"));
        controller.pause().resume();
        assertTrue(up(a));
        assertFalse(shown(a, R.id.menu_login));
        // Pressing home pops back to the first form, so up disappears again.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertFalse(up(a));

        shadowOf(a).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills the login fields with user "demo" and the given password and presses login; the check
     * finishes later, so callers wait with until.
     */
    static void login(View dialog, String password) {
        ((EditText) dialog.findViewById(R.id.login_user_name)).setText("demo");
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loginAndLogout() throws Exception {
        FormActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_login);
        idle();
        // The login UI lives in a fragment tagged "user_info_fragment", and its view holds the
        // fields and error text.
        View dialog = a.getFragmentManager().findFragmentByTag("user_info_fragment").getView();
        TextView error = (TextView) dialog.findViewById(R.id.login_error);
        login(dialog, "wrong");
        until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong user name or password", error.getText().toString());
        // A failed login leaves the shared EMPTY_USER instance in place, compared here by
        // identity.
        assertSame(UserLoginInfo.EMPTY_USER, app.getUserInfo());

        login(dialog, "demo123");
        until(() -> app.getUserInfo() != UserLoginInfo.EMPTY_USER);
        assertEquals("Demo User", app.getUserInfo().getName());
        assertTrue(shown(a, R.id.menu_logout) && !shown(a, R.id.menu_login));

        shadowOf(a).clickMenuItem(R.id.menu_logout);
        // Logout takes effect at once, with no waiting.
        assertSame(UserLoginInfo.EMPTY_USER, app.getUserInfo());
        assertTrue(shown(a, R.id.menu_login) && !shown(a, R.id.menu_logout));

        // with a default login form, Login shows that form
        String json = new Scanner(app.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next();
        // Setting defaultLoginFormId to form_oauth makes Login open that form, whose title is
        // Orders, instead of the login dialog.
        app.getAppModule().setConfig(Config.fromJson(json.replace("\"defaultLoginFormId\": \"\"", "\"defaultLoginFormId\": \"form_oauth\"")));
        shadowOf(a).clickMenuItem(R.id.menu_login);
        assertEquals("Orders", a.getActionBar().getTitle());
        oauthWebView(); // its sign-in task ends in this test, not in the next one
    }

    @Test
    public void drawsStrokes() {
        FormActivity a = start();
        // The first child of the fragment container is the view that takes touch strokes.
        View canvas = ((ViewGroup) a.findViewById(R.id.fragment_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A press at (20, 20) moved to (120, 120) draws a diagonal stroke whose midpoint is (70,
        // 70); drawing into a bitmap under the NATIVE graphics mode lets that pixel be read back
        // as black.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 120, 0));
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(bitmap));
        assertEquals(Color.BLACK, bitmap.getPixel(70, 70));
    }

    // Taps the button, picks "take photo" (0) or "choose from library" (1)
    static Intent pick(FormActivity a, EmailPhotoView button, int option) {
        // The first child of EmailPhotoView is the button that opens the source dialog.
        button.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void emailsAPhoto() throws IOException {
        FormActivity a = start();
        EmailPhotoView button = (EmailPhotoView) find(a.findViewById(android.R.id.content), v -> v instanceof EmailPhotoView);
        Intent picker = pick(a, button, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A cancelled pick starts no further activity.
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getNextStartedActivity());

        Uri image = Uri.parse("content://media/photo/1");
        // Registers three bytes for the content URI; the attached file later has length 3, showing
        // the picked image was copied into a file.
        shadowOf(a.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(a).receiveResult(pick(a, button, 1), Activity.RESULT_OK, new Intent().setData(image));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries the subject, recipient, JPEG type and
        // the copied file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Geo Stamp photo", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"photos@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("image/jpeg", send.getType());
        assertEquals(3, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());

        Intent camera = pick(a, button, 0);
        // The camera intent is given a content URI to write to; the test then writes four bytes to
        // the file that fileToStorage gives for this control, "camera" and "jpg", as the camera
        // would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        try (OutputStream out = new FileOutputStream(app.getFileManager().fileToStorage(button.getControlId(), "camera", "jpg"))) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Length 4 shows that the camera file, not the earlier library image, is attached.
        assertEquals(4, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());

        // A result bundle for another control id is refused with false and starts nothing.
        assertFalse(button.onActivityResult(new SBundle("other", Activity.RESULT_OK, new Intent())));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void listItemAddsToCart() throws Exception {
        FormActivity a = start();
        View list = find(a.findViewById(android.R.id.content), v -> v instanceof ListItemView);
        assertNotNull(text(list, "Coffee"));
        // The price text in the row is shown at size 24.
        assertEquals(24f, ((TextView) text(list, "2.50")).getTextSize(), 0.01f);
        View cart = ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(3);
        // Each pass clicks the cart button and confirms the dialog, so the same item ends with
        // count 2 and is taxed.
        for (int i = 0; i < 2; i++) {
            cart.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        ShoppingCartItem item = app.getShoppingCart().getItem("Coffee", "2.50");
        assertTrue(item.getCount() == 2 && item.isTaxed());

        String json = new Scanner(app.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next();
        // Replacing SHOPPING_CART with LABEL removes the cart control from the config; a further
        // click shows a dialog titled Shopping cart, and the cart still holds one distinct item.
        app.getAppModule().setConfig(Config.fromJson(json.replace("SHOPPING_CART", "LABEL")));
        cart.performClick();
        assertEquals("Shopping cart", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, app.getShoppingCart().getItems().size());
        ((ListItemView) list).setValue(null);
        assertEquals(0, ((ViewGroup) list).getChildCount()); // no cart button left for a null item
    }

    static WebView oauthWebView() throws Exception {
        // Waits until the latest dialog is showing, contains the OAuth web view, and that web view
        // has loaded a URL.
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            WebView web = d != null && d.isShowing() ? (WebView) d.findViewById(R.id.oauth_web_view) : null;
            return web != null && shadowOf(web).getLastLoadedUrl() != null;
        });
        return (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view);
    }

    @Test
    public void oauthLoadsRecordsOrReportsTheError() throws Exception {
        SnappiiApplication.getFormManager().pushForm(new SFormValue("form_oauth"));
        FormActivity a = start();
        WebView web = oauthWebView();
        // The sign-in page requested is the authorize path for data source 2.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/oauth/authorize?dataSourceId=2"));
        // Reporting the success callback URL as finished makes the activity load data source 2's
        // records in the background, so until waits for them.
        shadowOf(web).getWebViewClient().onPageFinished(web, a.getString(R.string.oauthCallbackSuccessUrl));
        until(() -> !DataSourceManager.getInstance().getRecords(2).isEmpty());

        // A new FormActivity opens the sign-in dialog again for the next case.
        start();
        web = oauthWebView();
        // The failure callback URL leads to an "Unknown error" toast.
        shadowOf(web).getWebViewClient().onPageFinished(web, a.getString(R.string.oauthCallbackFailureUrl));
        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
        start();
        oauthWebView();
        // Cancelling the dialog gives a different toast from the failure URL.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("Verification of credentials failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogs() {
        Activity a = start();
        // Opens the progress dialog in indeterminate mode with the label Loading; the 45 percent
        // is set while it is still indeterminate.
        CustomProgressDialog progress = CustomProgressDialog.show(a, "Loading", true);
        progress.setProgressPercentage(45);
        idle();
        Dialog dialog = progress.getDialog();
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.nonintermediate_progress_bar);
        assertEquals("Loading", ((TextView) dialog.findViewById(R.id.label)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.intermediate_progress_bar).getVisibility());
        // The determinate bar stays invisible until setIntermediate(false) shows it, with the 45
        // set earlier already in place.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        progress.setIntermediate(false);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(45, bar.getProgress());
    }
}
