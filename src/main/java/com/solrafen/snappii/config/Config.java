/*
 * Gson-bound model of an app's config JSON: identity, flags, fonts, tabs, forms of controls and
 * data sources. fromJson builds a Gson whose deserializer reads each control's "class" field, so
 * forms can hold Control subclasses. Lookups scan forms and their controls in order and return the
 * first match. The list fields start empty, so JSON that omits them gives empty lists.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.paypal.PaypalSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Config {
    /**
     * Gson without the Control adapter; plain controls go through it so the adapter does not call
     * itself again.
     */
    private static final Gson PLAIN = new Gson();

    private int appId;
    private String name;
    private String senderId;
    private boolean showLoginButtonOnFirstTab;
    private boolean showSettingsButtonOnFirstTab;
    private String defaultLoginFormId;
    private boolean expired;
    private boolean trialExpired;
    private PaypalSettings paypalSettings;
    private List<String> fonts = new ArrayList<String>();
    private List<Tab> tabs = new ArrayList<Tab>();
    private List<UniversalForm> forms = new ArrayList<UniversalForm>();
    private List<DataSource> dataSources = new ArrayList<DataSource>();

    /**
     * Controls name their subclass of config.controls in "class"; without it they are plain
     * Controls.
     */
    public static Config fromJson(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Control.class, new JsonDeserializer<Control>() {
            @Override
            public Control deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // getAsJsonObject throws if a control is not a JSON object.
                JsonElement cls = json.getAsJsonObject().get("class");
                if (cls == null) {
                    return PLAIN.fromJson(json, Control.class);
                }
                try {
                    // The name is resolved in Control's own package; for example, "UniversalForm"
                    // becomes com.solrafen.snappii.config.controls.UniversalForm.
                    // registerTypeAdapter matches Control exactly, so deserializing as the
                    // subclass does not reenter this adapter.
                    return context.deserialize(json, Class.forName(Control.class.getPackage().getName() + "." + cls.getAsString()));
                } catch (ClassNotFoundException e) {
                    throw new JsonParseException("Unknown control class " + cls, e);
                }
            }
        }).create();
        return gson.fromJson(json, Config.class);
    }

    public int getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getSenderId() {
        return senderId;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }

    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    public PaypalSettings getPaypalSettings() {
        return paypalSettings;
    }

    public List<String> getFonts() {
        return fonts;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    /**
     * Returns the first data source with that id, or null when none matches.
     */
    public DataSource getDataSourceById(int id) {
        for (DataSource ds : dataSources) {
            if (ds.getId() == id) {
                return ds;
            }
        }
        return null;
    }

    public UniversalForm getFormById(String id) {
        for (UniversalForm form : forms) {
            // A null id throws NullPointerException, while a form whose own id is null just
            // doesn't match.
            if (id.equals(form.getControlId())) {
                return form;
            }
        }
        return null;
    }

    /**
     * Each form is checked before its controls, and only the controls returned by getControls are
     * searched; the first match in form order wins.
     */
    public Control getControlById(String id) {
        for (UniversalForm form : forms) {
            if (id.equals(form.getControlId())) {
                return form;
            }
            for (Control c : form.getControls()) {
                if (id.equals(c.getControlId())) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Same form-by-form scan, returning true at the first control of that type.
     */
    private boolean hasControlOfType(ControlType type) {
        for (UniversalForm form : forms) {
            for (Control c : form.getControls()) {
                if (c.getControlType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isShoppingCartExist() {
        return hasControlOfType(ControlType.SHOPPING_CART);
    }

    public boolean isWebViewExist() {
        return hasControlOfType(ControlType.WEB_VIEW);
    }
}
