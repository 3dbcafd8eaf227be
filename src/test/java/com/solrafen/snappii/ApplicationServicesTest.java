/*
 * Robolectric tests of SnappiiApplication's services. They cover the defaults it falls back to
 * with no app module, PayPal instances cached per shipping flag and rebuilt after cleanPayPal, and
 * onTrimMemory emptying the data-source, image and font caches.
 */
package com.solrafen.snappii;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.paypal.android.MEP.PayPal;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.settings.SettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Scanner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ApplicationServicesTest {
    SnappiiApplication app = SnappiiApplication.getInstance();

    @Test
    public void withoutModuleTheDefaultsServe() {
        // With no module loaded, the processor URL is the local port that ProcessorServer listens
        // on in the other tests, and no PayPal instance exists.
        assertEquals("http://127.0.0.1:18642/", app.getProcessorUrl());
        assertNull(app.getPayPal(true));
        UserLoginInfo user = new UserLoginInfo();
        user.setUserName("someone");
        app.setUserInfo(user);
        // Without a module the stored user is ignored and EMPTY_USER comes back.
        assertSame(UserLoginInfo.EMPTY_USER, app.getUserInfo());
        assertNull(new UserCredentialsProvider(app).getUserInfo());
    }

    @Test
    public void payPalIsCachedPerShippingFlag() throws Exception {
        SettingsTest.loadApp();
        PayPal payPal = app.getPayPal(true);
        assertEquals("YOUR_PAYPAL_SANDBOX_APP_ID", payPal.getAppId());
        assertSame(payPal, app.getPayPal(true));
        assertNotSame(payPal, app.getPayPal(false));
        assertFalse(app.getPayPal(false).getShippingEnabled());

        // The \A delimiter reads the whole asset as one token; switching sandbox off and calling
        // cleanPayPal makes the next instance use the live app id.
        String json = new Scanner(app.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next();
        app.getAppModule().setConfig(Config.fromJson(json.replace("\"sandbox\": true", "\"sandbox\": false")));
        app.cleanPayPal();
        assertEquals(app.getConfig().getPaypalSettings().getLiveAppId(), app.getPayPal(true).getAppId());
    }

    @Test
    public void trimMemoryClearsTheCaches() throws Exception {
        SettingsTest.loadApp();
        // Seeds each cache first: records for data source 7, a stored ds_7 entry, a 1x1 bitmap and
        // the loaded typeface.
        DataSourceManager.getInstance().putRecords(7, Collections.singletonList(Collections.singletonMap("Name", "A")));
        app.getSharedPreferences("data_sources", 0).edit().putString("ds_7", "[]").commit();
        ImageLoader.getInstance().getMemoryCache().put("k", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        Typeface font = app.getAppModule().getFontsProvider().getTypeface();

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        assertTrue(DataSourceManager.getInstance().getRecords(7).isEmpty());
        assertNull(ImageLoader.getInstance().getMemoryCache().get("k"));
        // A different typeface object shows the font was loaded again after the trim.
        assertNotSame(font, app.getAppModule().getFontsProvider().getTypeface());
    }
}
