/*
 * Application subclass created once per process that acts as a global access point: onCreate
 * builds the form, file, drawable and location helpers, wires crash reporting, leak monitoring,
 * ads and AWS, and then exposes itself through static getters. Most other state arrives later
 * through setters. The app module in particular is installed by the loader, and getConfig,
 * getProcessorUrl, getUserInfo and the memory trimming path fall back to defaults or nulls until
 * it is. The PayPal object is cached in a field and rebuilt on demand, and memory pressure
 * callbacks flush the data, image, formula and font caches.
 */
package com.solrafen.snappii;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.paypal.android.MEP.PayPal;
import com.snappii.geo_stamp.R;
import com.squareup.leakcanary.LeakCanary;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.ShoppingCart;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.paypal.PaypalSettings;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.SnappiiReportSenderFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports go through the custom sender factory, and the user confirms each one in a dialog.
 * A report carries only the listed fields, including the last 1000 logcat lines at info level and
 * above with timestamps, plus the custom data added in onCreate. Unsent reports from a previous
 * run are deleted at startup.
 */
@ReportsCrashes(
        reportSenderFactoryClasses = {SnappiiReportSenderFactory.class},
        mode = ReportingInteractionMode.DIALOG,
        mailTo = "support@company.example",
        resDialogText = R.string.crashReportMessage,
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.IS_SILENT,
                ReportField.STACK_TRACE,
                ReportField.CRASH_CONFIGURATION,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,
                ReportField.INSTALLATION_ID,
                ReportField.DEVICE_FEATURES,
                ReportField.ENVIRONMENT,
                ReportField.SHARED_PREFERENCES,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE,
                ReportField.SETTINGS_GLOBAL,
                ReportField.CUSTOM_DATA
        },
        logcatArguments = {"-t", "1000", "-v", "time", "*:I"}, deleteOldUnsentReportsOnApplicationStart = true
)

public class SnappiiApplication extends Application {

    private static final String TAG = SnappiiApplication.class.getName();

    // Application context, held statically so code without a Context can reach it through
    // getContext(); null until onCreate runs.
    private static Context context;

    // Single form manager shared by the whole process, created in onCreate and returned by the
    // static getFormManager().
    private static FormManager formManager;

    private DrawableManager drawableManager;

    private FileManager fileManager;

    // Version name from the package manager, or an empty string when the package lookup fails.
    private static String versionName;

    private int adBoundsCount;

    private PurchasesInfo purchasesInfo;

    // Created together with the application object, so getShoppingCart() never returns null.
    private ShoppingCart shoppingCart = new ShoppingCart();

    // Null until a loader installs a module; many getters below check for that and fall back.
    private SnappiiAppModule appModule;

    private Boolean loginSuccess;

    private Boolean submitAfterLogin;

    // Returns null until onCreate has assigned the instance.
    public static SnappiiApplication getInstance() {
        return instance;
    }

    private static SnappiiApplication instance;

    public static FormManager getFormManager() {
        return formManager;
    }

    // Returns null while no app module is installed. That includes the span between
    // AppLoader.prepareLoading clearing the module and loadInternal setting it again, so callers
    // must check the result.
    public static Config getConfig() {
        return getInstance().getAppModule() != null ? getInstance().getAppModule().getConfig() : null;
    }


    // Creates a default theme on the first call; nothing in this class assigns another theme, so
    // later calls return that same instance.
    public static AppTheme getAppTheme() {
        if (appTheme == null) {
            appTheme = new AppTheme();// use default
        }
        return appTheme;
    }

    @Override
    public void onCreate() {
        // The instance is set first so every later step of onCreate, and anything those steps
        // call, can reach getInstance().
        instance = this;
        super.onCreate();
        Log.i("SnappiiApplication", "onCreate");
        SnappiiApplication.context = getApplicationContext();
        SnappiiApplication.formManager = new FormManager();
        // The file manager has to exist before the drawable manager, which receives it as a
        // dependency.
        fileManager = new FileManager(context);

        drawableManager = new DrawableManager(context, fileManager);

        LocationProvider.init(context);

        // If the package lookup fails, the version name becomes empty and startup continues.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            Log.e(TAG, e.getMessage(), e);
        }

        // ACRA is initialized before the custom data calls, which go through its error reporter.
        ACRA.init(this);
        initCustomAcraData();
        ACRA.getErrorReporter().setEnabled(true);
        // Build identifiers are attached to every report as custom data.
        ACRA.getErrorReporter().putCustomData("build_version", "ed49539");
        ACRA.getErrorReporter().putCustomData("build_date", "2016-08-22 13:45:15");

        // Limits ORMLite logging to INFO and above through a system property.
        System.setProperty("com.j256.ormlite.logger.level", com.j256.ormlite.logger.Log.Level.INFO.name());

        LeakCanary.install(this);// Activity monitoring for memory leaks

        SAds.init(ADS_TEST_DEVICES);

        AwsWrapper.init(this);
    }

    // Records the screen size in pixels, dots per inch and physical inches as crash report custom
    // data. Inches are pixels divided by the dpi reported for that axis, and the diagonal is their
    // hypotenuse. For example, 1080 x 1920 px at 480 dpi on both axes gives 2.25 x 4.0 in and a
    // diagonal of about 4.59 in.
    private void initCustomAcraData() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        float widthInches = widthPixels/widthDpi;
        float heightInches = heightPixels/heightDpi;
        double diagonalInches = Math.sqrt(widthInches*widthInches + heightInches*heightInches);

        ACRA.getErrorReporter().putCustomData("widthPixels", Integer.toString(widthPixels));
        ACRA.getErrorReporter().putCustomData("heightPixels", Integer.toString(heightPixels));
        ACRA.getErrorReporter().putCustomData("widthDpi", Float.toString(widthDpi));
        ACRA.getErrorReporter().putCustomData("heightDpi", Float.toString(heightDpi));
        ACRA.getErrorReporter().putCustomData("widthInches", Float.toString(widthInches));
        ACRA.getErrorReporter().putCustomData("heightInches", Float.toString(heightInches));
        ACRA.getErrorReporter().putCustomData("diagonalInches", Double.toString(diagonalInches));
    }

    // Passed unchanged to SAds.init in onCreate.
    private static final String[] ADS_TEST_DEVICES = {
            "47516513320978CADB43E397C2F9478B",
            "78EE44CA42D66F1AB05C701D365CC94F"

    };

    private static AppTheme appTheme = null;

    // Cached PayPal instance, reused by getPayPal until cleanPayPal clears it or a different
    // shipping flag is requested.
    private PayPal mPayPal;

    public void cleanPayPal() {
        mPayPal = null;
    }

    // Returns the cached PayPal instance and rebuilds it only when none exists or its shipping
    // flag differs from the one requested. With no config, or a config without PayPal settings,
    // nothing is built and the cached value is returned, possibly null. Exceptions during setup
    // are logged, not thrown, so callers must handle a null result.
    public PayPal getPayPal(boolean isShippingEnabled) {
        Config config = getConfig();
        if (config != null) {
            if (mPayPal == null || mPayPal.getShippingEnabled() != isShippingEnabled) {
                try {
                    PaypalSettings payPalSettings = config.getPaypalSettings();
                    if (payPalSettings != null) {
                        // Sandbox settings use the fixed app id below; live settings take the id
                        // from the config.
                        if (payPalSettings.isSandbox()) {// Test env
                            mPayPal = PayPal.initWithAppID(SnappiiApplication.getContext(), "YOUR_PAYPAL_SANDBOX_APP_ID",
                                    0);
                        } else {// Live env
                            mPayPal = PayPal.initWithAppID(SnappiiApplication.getContext(), payPalSettings.getLiveAppId(),
                                    1);
                        }
                        // Every rebuild sets the language to en_US and disables dynamic amount
                        // calculation. It also stores the requested shipping flag, which the cache
                        // check compares on the next call.
                        mPayPal.setLanguage("en_US");
                        mPayPal.setShippingEnabled(isShippingEnabled);
                        mPayPal.setDynamicAmountCalculationEnabled(false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "PayPal init:", e);
                }
            }
        }
        return mPayPal;
    }

    public static Context getContext() {
        return SnappiiApplication.context;
    }

    public boolean isPreview() {
        return getResources().getBoolean(R.bool.isPreviewApp);
    }

    // Synchronized on the application object; uses the module's provider when a module is
    // installed, otherwise the default provider's URL.
    public synchronized String getProcessorUrl() {
        return appModule != null ? appModule.getProcessorUrlProvider().getProcessorUrl() : DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
    }


    // Never returns null. A missing module and a null from the credentials provider both yield the
    // shared EMPTY_USER object, which callers such as ActionBarPresenter compare by identity to
    // detect a logged-out user.
    public UserLoginInfo getUserInfo() {
        UserLoginInfo info = null;
        if (getAppModule() != null) {
            info = getAppModule().getUserCredentialsProvider().getUserInfo();
        }
        if (info == null) {
            info = UserLoginInfo.EMPTY_USER;
        }
        return info;
    }

    // Does nothing when no module is installed, so user info passed in before loading finishes is
    // not stored.
    public void setUserInfo(UserLoginInfo userLogin) {
        if (getAppModule() != null) getAppModule().getUserCredentialsProvider().storeUserInfo(userLogin);
    }

    // Location calls delegate to whatever strategy LocationProvider currently holds; onCreate
    // initializes it.
    public Location getLocation() {
        return LocationProvider.getStrategy().getLocation();
    }

    public Address getAddress() {
        return LocationProvider.getStrategy().getAddress();
    }

    public String getDistanceUnits() {
        return LocationProvider.getStrategy().getDistanceUnits();
    }

    @Deprecated
    public Boolean getLoginSuccess() {
        return loginSuccess;
    }

    @Deprecated
    public void setLoginSuccess(Boolean loginSuccess) {
        this.loginSuccess = loginSuccess;
    }

    public DrawableManager getDrawableManager() {
        return drawableManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    // Plain holder; this class never changes the count itself.
    public int getAdBoundsCount() {
        return adBoundsCount;
    }

    public void setAdBoundsCount(int count) {
        this.adBoundsCount = count;
    }

    public PurchasesInfo getPurchasesInfo() {
        return purchasesInfo;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    private LocalizationProvider localizationProvider;

    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    public void setLocalizationProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    public void setAppModule(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Deprecated
    public Boolean getSubmitAfterLogin() {
        return submitAfterLogin;
    }

    @Deprecated
    public void setSubmitAfterLogin(Boolean submitAfterLogin) {
        this.submitAfterLogin = submitAfterLogin;
    }

    // Clears the data source, image loader and formula caches, and the font cache when a module is
    // installed.
    private void clearMemoryCache() {
        DataSourceManager.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearMemoryCache();
        FormulasEngine.clearCache();

        if (appModule != null) {
            appModule.getFontsProvider().clearMemoryCache();
        }
    }

    // Every trim level, however mild, clears all memory caches; the level is only logged.
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e(TAG, "onTrimMemory at level " + level);
        clearMemoryCache();
    }

    // Window bounds kept for other components; null until setWindowRect is called.
    private Rect windowRect;

    public void setWindowRect(Rect rect) {
        windowRect = rect;
    }

    public Rect getWindowRect() {
        return windowRect;
    }
}
