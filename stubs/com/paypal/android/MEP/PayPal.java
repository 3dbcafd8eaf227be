// Stand-in for the PayPal MEP library: keeps the settings it is given; payments are not rebuilt.
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {

    private final String appId;
    private final int environment;
    private String language;
    private boolean shippingEnabled;
    private boolean dynamicAmountCalculationEnabled;

    private PayPal(String appId, int environment) {
        this.appId = appId;
        this.environment = environment;
    }

    public static PayPal initWithAppID(Context context, String appId, int environment) {
        return new PayPal(appId, environment);
    }

    public String getAppId() {
        return appId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean getShippingEnabled() {
        return shippingEnabled;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        this.dynamicAmountCalculationEnabled = enabled;
    }
}
