/*
 * Checks that Config turns JSON into controls, forms and data sources that can be looked up by id,
 * that the cart and web-view flags follow which control types are present, and that
 * DataSourceManager still returns records after its memory cache is cleared.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.values.SListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Scanner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void bundledConfigFindsControlsAndDataSources() throws Exception {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // bundled asset as one string.
        Config c = Config.fromJson(new Scanner(RuntimeEnvironment.getApplication().getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next());
        assertEquals(1001, c.getAppId());
        EmailPhotoButton mail = (EmailPhotoButton) c.getControlById("email1");
        assertEquals(ControlType.BUTTON_TEXT, mail.getControlType());
        assertEquals("photos@example.com", mail.getEmailAddress());
        assertEquals("<qty> * 2", ((CalculatedField) c.getControlById("total")).getFormula().getFormula());
        ListItemControl list = (ListItemControl) c.getControlById("list1");
        assertEquals(1, list.getDataSourceId());
        // Index 3 of the list's page controls is the add-to-cart control; FormScreenTest clicks
        // the fourth child of the first list row for the same reason.
        assertEquals("AddToCartButton", list.getPageControls().get(3).getControlType());
        assertTrue(c.getControlById("lbl_small").getVisibilityFormula().isInverted());
        assertNull(c.getControlById("lbl_welcome").getVisibilityFormula());
        // assertSame shows that a form is also reachable through getControlById and that both
        // lookups give the very same object.
        assertSame(c.getFormById("form_oauth"), c.getControlById("form_oauth"));
        assertEquals(2, c.getFormById("form_oauth").getActions().get(0).getDataSourceId());
        assertTrue(c.getFormById("form_home").getActions().isEmpty());
        assertNull(c.getControlById("missing"));
        assertEquals("oauth2", c.getDataSourceById(2).getWebSettings().getoAuthMode());
        assertNull(c.getDataSourceById(9));
        assertTrue(c.isShoppingCartExist());
        assertFalse(c.isWebViewExist());
    }

    @Test
    public void webViewWithoutCart() {
        // Minimal JSON: one form holding one WEB_VIEW control and no cart control, so the two
        // flags come out opposite to the bundled config.
        Config c = Config.fromJson("{\"forms\":[{\"controlId\":\"f\",\"controls\":[{\"controlId\":\"w\",\"controlType\":\"WEB_VIEW\"}]}]}");
        assertTrue(c.isWebViewExist());
        assertFalse(c.isShoppingCartExist());
    }

    @Test
    public void recordsSurviveClearMemoryCache() {
        DataSourceManager m = DataSourceManager.getInstance();
        // Id 77 has no records yet, and getRecords gives an empty list, not null, for it.
        assertTrue(m.getRecords(77).isEmpty());
        m.putRecords(77, Collections.singletonList(Collections.singletonMap("Name", "Tea")));
        m.clearMemoryCache();
        // The row is still there after clearMemoryCache, so the list item can be built from it.
        SListItem item = new SListItem("list1", m.getRecords(77).get(0));
        assertEquals("Tea", item.getFieldByTag("<Name>"));
        // A tag with no matching field yields an empty string rather than null.
        assertEquals("", item.getFieldByTag("<Price>"));
    }
}
