/*
 * Works out whether a control depends on an OAuth-protected web-service data source and, if so,
 * runs the sign-in flow for it. getOAuthDatasourceId returns that data source's id or a sentinel,
 * which needRegistrationOAuth turns into a yes or no. startOAuth asks the requestor for an
 * authorisation URL on a background thread. showOAuthDialog then loads that URL in a full-screen
 * WebView dialog and watches finished pages for the configured success or failure callback URL.
 * While the dialog is up, cookies for that URL are expired and cookie acceptance is switched off;
 * the earlier setting is restored on dismiss.
 */
package com.solrafen.snappii.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {

    /**
     * Sentinel meaning "no OAuth data source"; callers compare ids against it, so it must not
     * match any configured data source id.
     */
    private static int EMPTY_DATASOURCE_ID = -100;

    /**
     * For a UniversalForm, the first action wins if it is a data-source action backed by a web
     * service whose oAuth mode is anything but "none". For example, actions [A: not a data-source
     * action, B: data source 7, web service, mode "oauth2"] give 7. An AdvancedControl is checked
     * against its own data source. Any other control, or no match, yields the sentinel.
     */
    public static int getOAuthDatasourceId(Control control) {
        if (control instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) control;
            List<FormAction> actions = formControl.getActions();
            for (FormAction action : actions) {
                // The lookup runs for every action before isDataSourceAction is tested; a null
                // result simply fails the check.
                DataSource ds =
                        SnappiiApplication.getConfig().getDataSourceById(action.getDataSourceId());
                if (action.isDataSourceAction()
                        && ds != null
                        && DataSource.Type.WEB_SERVICE.equals(ds.getType())
                        && !"none".equals(ds.getWebSettings().getoAuthMode())) {
                    return ds.getId();
                }
            }
            return EMPTY_DATASOURCE_ID;
        }

        if (control instanceof AdvancedControl) {
            AdvancedControl advancedControl = (AdvancedControl) control;
            int dataSourceId = advancedControl.getDataSourceId();
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
            if (ds != null
                    && DataSource.Type.WEB_SERVICE.equals(ds.getType())
                    && !"none".equals(ds.getWebSettings().getoAuthMode())) {
                return dataSourceId;
            }
        }

        return EMPTY_DATASOURCE_ID;
    }

    public static boolean needRegistrationOAuth(int datasourceId) {
        return EMPTY_DATASOURCE_ID != datasourceId;
    }

    /**
     * The context must be an Activity because the progress dialog casts it. The handler is called
     * on the UI thread: onError when no URL comes back, otherwise from the dialog's callbacks.
     */
    public static void startOAuth(final NewSnappiiRequestor requestor, final int datasourceId, final Context context, final AsyncHandler<String> handler) {
        String dialogMessage = Utils.getLocalString("oAuthTitle", "Authentication Needed");
        Toast.makeText(context, dialogMessage, Toast.LENGTH_LONG).show();
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            FullScreenProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = FullScreenProgressDialog.show((Activity) context);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    result = requestor.startOAuth(datasourceId);
                } catch (Exception e) {
                    // an empty result is reported as an error in onPostExecute
                }

                return result;
            }

            @Override
            protected void onPostExecute(String authUrl) {
                super.onPostExecute(authUrl);
                // Dismissed before branching so the progress screen goes away on both the error
                // and the dialog path.
                progressDialog.dismiss();
                if (StringUtils.isEmpty(authUrl)) {
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                } else {
                    showOAuthDialog(authUrl, context, handler);
                }
            }
        };
        task.execute();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void showOAuthDialog(final String authenticationUrl, final Context context, final AsyncHandler<String> handler) {
        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView wv = (WebView) oAuthDialog.findViewById(R.id.oauth_web_view);
        WebSettings settings = wv.getSettings();
        // Form data, passwords and page cache are not kept, so nothing typed during sign-in is
        // stored by the WebView.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The current acceptance setting is captured before it is switched off, so the dismiss
        // listener can put it back.
        final boolean oldCookiesEnabled = isCookiesEnabled(wv);
        setCookiesEnabled(wv, false);
        removeCookieForUrl(authenticationUrl);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String successUrl = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String failureUrl = view.getContext().getString(R.string.oauthCallbackFailureUrl);
                // Matching is by substring, so onSuccess receives the whole redirected URL,
                // including anything after the callback address. Pages that match neither URL are
                // left alone and the dialog stays open.
                if (url.contains(successUrl)) {
                    oAuthDialog.dismiss();
                    handler.onSuccess(url);
                } else {
                    if (url.contains(failureUrl)) {
                        oAuthDialog.dismiss();
                        handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                    }
                }
            }
        });

        oAuthDialog.setCancelable(true);
        // Cancelling, for example with the back button, reports a failed credential verification
        // to the handler.
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                handler.onError(new RuntimeException(Utils.getLocalString("OAuthVerificationErrorMsg",
                        "Verification of credentials failed")));
            }
        });

        // Success, failure and cancel all end in a dismiss, so cookie acceptance is restored on
        // every exit path.
        oAuthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish(wv, oldCookiesEnabled);
            }
        });

        // The URL is loaded only once the dialog is actually showing.
        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                wv.loadUrl(authenticationUrl);
            }
        });


        oAuthDialog.show();
    }

    /**
     * Expires each cookie the manager holds for the URL by rewriting its name with an empty value
     * and an Expires attribute, then persists the change. For example, "sid=1; lang=en" splits
     * into names "sid" and "lang", each rewritten as "name=; Expires=...". If the manager holds no
     * cookies at all, everything is skipped, including the sync.
     */
    private static void removeCookieForUrl(final String authenticationUrl) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            String cookieString = cookieManager.getCookie(authenticationUrl);
            if (StringUtils.isNotEmpty(cookieString)) {
                String[] cookies = cookieString.split(";");
                for (int i = 0; i < cookies.length; i++) {
                    String cookie = cookies[i];
                    String[] parts = cookie.split("=");
                    cookieManager.setCookie(authenticationUrl, parts[0].trim() + "=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
                }

            }
            // Before Lollipop, changes reach storage through CookieSyncManager; later versions use
            // CookieManager.flush.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }

        }


    }

    private static void finish(WebView wv, boolean oldCookiesEnabled) {
        // Puts back the acceptance setting captured before the dialog opened.
        setCookiesEnabled(wv, oldCookiesEnabled);
    }

    /**
     * From Lollipop on, this reads the per-WebView third-party cookie setting; earlier versions
     * read the global accept flag. setCookiesEnabled writes the same setting on each version, so a
     * read followed by a restore stays matched.
     */
    private static boolean isCookiesEnabled(WebView wv) {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = CookieManager.getInstance().acceptThirdPartyCookies(wv);
        } else {
            result = CookieManager.getInstance().acceptCookie();
        }
        return result;
    }

    private static void setCookiesEnabled(WebView wv, boolean isEnabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, isEnabled);
        } else {
            CookieManager.getInstance().setAcceptCookie(isEnabled);
        }

    }
}
