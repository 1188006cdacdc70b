/*
 * Hosts the app's Cordova web view inside an AppCompat toolbar and navigation drawer, and keeps
 * that native chrome in step with the web pages. onCreate builds the toolbar, drawer and toggle,
 * runs Cordova init, sets the identifying cookies, and then attaches a web view client. That
 * client's page callbacks drive the progress dialog, pageName, the certificate check and content
 * visibility. Drawer selections and back presses become calls on AppUtils navigation helpers or on
 * the URL stack held by the ApplicationURLStack application object. AppUtils.NavigationState
 * carries the current page, secure, spinner and hidden-content flags shared between these paths.
 * onResume registers a connectivity receiver that onPause unregisters, and onPause and onStop
 * dismiss any open progress dialog.
 */
package com.veltelin.abcco40.system;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.cordova.CordovaWebViewImpl;

import com.veltelin.abcco40.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.CertPathValidatorException;
import java.util.EmptyStackException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Implements AppCompatCallback so the AppCompat delegate can be created with this activity as its
 * callback. The LocationListener methods only record coordinates in AppUtils.
 */
public class BaseWebActivity extends org.apache.cordova.CordovaActivity implements android.support.v7.app.AppCompatCallback, LocationListener {

    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause; it is
     * null before the first resume.
     */
    protected ConnectionReceiver connectivityReceiver;
    protected NavigationView navigationView;
    protected DrawerLayout drawerLayout;
    protected Toolbar toolbar;
    /**
     * updateTitle switches this toggle's indicator between the drawer icon and the back arrow, and
     * onBackPressed checks the indicator before closing the drawer.
     */
    public android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    protected android.support.v7.app.ActionBar actionBar;
    /**
     * The activity's support action bar comes from this delegate rather than from the superclass.
     */
    public android.support.v7.app.AppCompatDelegate appCompatDelegate;
    /**
     * onCreate first sets this to the drawer layout's context, then initCookies replaces it with
     * the application context, which fetchResource later uses to build its SSL socket factory.
     */
    private Context context;
    private ImageView logoView;
    private TextView titleView;
    /**
     * File name of the last finished page, without path or extension; it stays empty until a URL
     * with an extension finishes loading.
     */
    String pageName = "";
    /**
     * Created in onPageStarted, dismissed in onPageFinished, and dismissed and set to null in
     * onPause and onStop.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned in onCreate after super.init(); showContent and hideContent dereference it, so they
     * need onCreate to have run.
     */
    private WebView webView;

    /**
     * Builds a HybridApp cookie for AppUtils.baseUrl that lists device and app details as
     * pipe-separated key=value pairs, shaped like
     * Platform=Android|Size=S|AppVersion=...|AppPkg=...|VersionCode=...|API=...|Release=...|Manufacturer=...|Model=....
     * It also adds a DeviceId cookie when a stored id applies.
     */
    private void initCookies() {
        context = getApplicationContext();
        String appVersion = "";
        try {
            // If the package lookup fails, the stack trace is printed and AppVersion is sent
            // empty.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        StringBuilder stringBuilder = new StringBuilder();
        // The tablet flag chooses Size=B or Size=S and is also kept in AppUtils.largeScreen for
        // other code.
        AppUtils.largeScreen = context.getResources().getBoolean(R.bool.isTablet);
        stringBuilder.append(
                (AppUtils.largeScreen ? "Platform=Android|Size=B|" : "Platform=Android|Size=S|"));
        stringBuilder.append("AppVersion=" + appVersion + "|");
        stringBuilder.append("AppPkg=" + context.getPackageName() + "|");
        // Reflects over the VERSION_CODES constants and appends each name whose value equals the
        // running SDK level. A field whose read throws keeps versionNumber at -1, which never
        // equals SDK_INT, so that field adds nothing.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String versionName = field.getName();
            int versionNumber = -1;
            try {
                versionNumber = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (versionNumber == Build.VERSION.SDK_INT)
                stringBuilder.append("VersionCode=" + versionName + "|");
        }
        stringBuilder.append("API=" + android.os.Build.VERSION.SDK_INT + "|");
        stringBuilder.append("Release=" + android.os.Build.VERSION.RELEASE + "|");
        stringBuilder.append("Manufacturer=" + android.os.Build.MANUFACTURER + "|");
        stringBuilder.append("Model=" + android.os.Build.MODEL);
        // The Secure attribute limits the cookie to HTTPS requests, and httpOnly keeps it out of
        // page scripts.
        cookieManager.setCookie(AppUtils.baseUrl, String.format("%s=%s;Secure;httpOnly", "HybridApp", stringBuilder.toString()));

        // The application object owns the navigation URL stack that this activity shares with
        // AppUtils.
        ApplicationURLStack applicationURLStack = (ApplicationURLStack) getApplicationContext();

        // DeviceId is sent only when the top page is SignIn or an SSO login URL is set, and only
        // when a stored DeviceId exists that is not "0". peek is evaluated first, so on an empty
        // stack it throws and the cookie is skipped even when an SSO URL is set.
        try {
            if ((applicationURLStack.urlStack.peek().getLabel().equalsIgnoreCase("SignIn") ||
                    !AppUtils.ssoLoginUrl.isEmpty())
                    && PreferenceManager.getDefaultSharedPreferences(this).contains("DeviceId")
                    && !PreferenceManager.getDefaultSharedPreferences(this).getString("DeviceId", "0").equalsIgnoreCase("0"))
                cookieManager.setCookie(AppUtils.baseUrl, String.format("DeviceId=%s;", PreferenceManager.getDefaultSharedPreferences(this).getString("DeviceId", "0")));
        } catch (EmptyStackException ex) {
        }

        cookieManager.getCookie(AppUtils.baseUrl);
    }


    /**
     * No custom action mode is supplied; returning null leaves the default handling in place.
     */
    @Override
    public android.support.v7.view.ActionMode onWindowStartingSupportActionMode(android.support.v7.view.ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {

    }

    /**
     * Overridden so the web view stays in the layout set in onCreate, where makeWebView finds it
     * by id; this only asks the view to take focus in touch mode.
     */
    @Override
    protected void createViews() {
        appView.getView().requestFocusFromTouch();
    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {

    }

    /**
     * Toggles the item's checked state and closes the drawer. It then opens the chosen page unless
     * NavigationState.currentPage already names it, compared case-insensitively. Each case adds
     * its own pagetitle, pagename, folder and level entries before calling
     * AppUtils.openPageWithOptions. Outages and help instead run a page function through appView.
     */
    public void onDrawerItemSelected(MenuItem menuItem) {
        //uncheck the other items.
        if (menuItem.isChecked()) menuItem.setChecked(false);
        else menuItem.setChecked(true);
        //close the drawer for result
        drawerLayout.closeDrawers();
        //handle navigation
        String jsCall = "";
        // Every page opened from the drawer starts with the spinner on and a fade transition.
        HashMap<String, String> params = new HashMap<>();
        params.put("spinner", "true");
        params.put("transition", "fade");

        switch (menuItem.getItemId()) {
            case R.id.signin:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("SignIn")) {
                    params.put("pagetitle", getString(R.string.menu_sign_in));
                    // When an SSO login URL is configured, sign-in opens that page instead of the
                    // app's own SignIn page.
                    if (!AppUtils.ssoLoginUrl.isEmpty()) {
                        AppUtils.openSsoPage("SignIn", AppUtils.ssoLoginUrl, this, params);
                    } else {
                        params.put("pagename", "home");
                        AppUtils.openPageWithOptions("", "SignIn", this, params, null, false);
                    }
                }
                break;
            case R.id.signup:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("EnrollAccount")) {
                    params.put("pagetitle", getString(R.string.menu_sign_up));
                    params.put("pagename", "enrollaccount");
                    AppUtils.openPageWithOptions("", "EnrollAccount", this, params, null, false);
                }
                break;
            case R.id.otp:
                // When an OTP URL is configured, it is offered through a browse confirmation
                // instead of the in-app OneTimeValidate page.
                if (!AppUtils.otpUrl.isEmpty()) {
                    AppUtils.showBrowseConfirm(AppUtils.otpUrl, this);
                } else {
                    if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("OneTimeValidate")) {
                        params.put("pagetitle", getString(R.string.menu_otp));
                        AppUtils.openPageWithOptions("", "OneTimeValidate", this, params, null, false);
                    }
                }
                break;
            case R.id.mydashboard:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("Home")) {
                    params.put("level", "root");
                    params.put("pagename", "home");
                    params.put("folder", "secure");
                    AppUtils.openPageWithOptions("Secure", "Home", this, params, null, false);
                }
                break;
            case R.id.myprofile:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("MyProfile")) {
                    params.put("pagetitle", getString(R.string.menu_my_profile));
                    params.put("level", "root");
                    params.put("pagename", "myprofile");
                    params.put("folder", "secure");
                    AppUtils.openPageWithOptions("Secure", "MyProfile", this, params, null, false);
                }
                break;
            case R.id.billhistory:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("Bills")) {
                    params.put("pagetitle", getString(R.string.menu_bill_history));
                    params.put("pagename", "bills");
                    params.put("folder", "secure");
                    AppUtils.openPageWithOptions("Secure", "Bills", this, params, null, false);
                }
                break;
            case R.id.payhistory:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("PayHistory")) {
                    params.put("pagetitle", getString(R.string.menu_pay_history));
                    params.put("pagename", "payhistory");
                    params.put("folder", "secure");
                    AppUtils.openPageWithOptions("Secure", "PayHistory", this, params, null, false);
                }
                break;
            case R.id.mywallet:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("MyWallet")) {
                    params.put("pagetitle", getString(R.string.menu_my_wallet));
                    params.put("pagename", "payaccounts");
                    params.put("folder", "secure");
                    AppUtils.openPageWithOptions("Secure", "PayAccounts", this, params, null, false);
                }
                break;
            case R.id.mymessagecenter:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("MyMessages")) {
                    params.put("pagetitle", getString(R.string.menu_message_center));
                    params.put("pagename", "messages");
                    params.put("folder", "secure");
                    AppUtils.openPageWithOptions("Secure", "Messages", this, params, null, false);
                }
                break;
            case R.id.recurring:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("AutoPay")) {
                    params.put("pagetitle", getString(R.string.menu_recurring));
                    params.put("level", "root");
                    params.put("pagename", "AutoPay");
                    params.put("folder", "secure");
                    AppUtils.openPageWithOptions("Secure", "AutoPay", this, params, null, false);
                }
                break;
            case R.id.contactus:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("ContactUs")) {
                    params.put("pagetitle", getString(R.string.menu_contact_us));
                    params.put("pagename", "contactus");
                    AppUtils.openPageWithOptions("", "ContactUs", this, params, null, false);
                }
                break;
            case R.id.signout:
                // Sign-out starts from fresh parameters, with level root and no title. It clears
                // the secure flag after the default page is requested, so onCreateOptionsMenu
                // hides the account items the next time it runs.
                params = new HashMap<>();
                params.put("pagename", "default");
                params.put("transition", "fade");
                params.put("spinner", "true");
                params.put("level", "root");
                AppUtils.openPageWithOptions("", "default", this, params, null, false);
                AppUtils.NavigationState.SecureNavigation.secure = false;
                break;
            case R.id.outages:
                // Calls a function in the loaded page through a javascript: URL.
                jsCall = "javascript: loadOutagePanelFromMobileApp();";
                appView.loadUrl(jsCall);
                break;
            case R.id.help:
                if (!AppUtils.NavigationState.currentPage.equalsIgnoreCase("Help")) {
                    // Help opens as a popup inside the page through script, and is skipped while
                    // the current page is Help.
                    jsCall = "javascript: openVeltelinSupportPopUp('POPULAR');";
                    appView.loadUrl(jsCall);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Switches the toolbar between the logo and a fading-in title, and sets the drawer by page id.
     * Default shows the logo with the drawer icon and leaves the lock mode as it was. Home shows
     * the title with the drawer icon and an unlocked drawer. Any other page shows the title, turns
     * the indicator off and locks the drawer closed; it adds a back arrow unless
     * AppUtils.isLeafPage is true, in which case the title padding is cleared instead.
     */
    public void updateTitle(String title, String pageId) {
        SpannableString s = new SpannableString(getString(R.string.app_toolbar_name));
        s.setSpan(new StyleSpan(Typeface.NORMAL), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Fades from transparent to opaque over the title_fade_in duration; setFillAfter keeps the
        // title opaque after the animation ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
        alphaAnimation.setDuration(getResources().getInteger(R.integer.title_fade_in));
        alphaAnimation.setFillAfter(true);

        if (pageId.equalsIgnoreCase("Default")) {
            logoView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            if (pageId.equalsIgnoreCase("Home")) {
                appCompatDelegate.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                if (!AppUtils.isLeafPage(this)) {
                    appCompatDelegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    appCompatDelegate.getSupportActionBar().setDisplayShowHomeEnabled(true);
                } else {
                    titleView.setPadding(0, 0, 0, 0);
                }
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            titleView.setText(title);

            titleView.setVisibility(View.VISIBLE);
            titleView.startAnimation(alphaAnimation);
            logoView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is caught on key down, routed to onBackPressed and consumed, so super does not
        // go back a second time on key up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds Cordova's web view on the SystemWebView in the layout (id cwv), so setContentView
     * must run before super.init() calls this method.
     */
    @Override
    protected org.apache.cordova.CordovaWebView makeWebView() {
        SystemWebView webView = (SystemWebView) findViewById(R.id.cwv);
        SystemWebViewEngine engine = new SystemWebViewEngine(webView);
        return new CordovaWebViewImpl(engine);
    }

    /**
     * Records the hidden state in NavigationState so refreshContent can apply it again, then hides
     * the web view and the title.
     */
    public void hideContent() {
        AppUtils.NavigationState.contentHidden = true;
        webView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
    }

    public void refreshContent() {
        // Re-applies the visibility stored in NavigationState.contentHidden.
        if (AppUtils.NavigationState.contentHidden) hideContent();
        else showContent();
    }

    /**
     * Clears the hidden flag and shows the web view and title. If a disconnect overlay is flagged
     * as shown, both of its layouts are hidden, but disconnectShown itself is not reset here.
     */
    public void showContent() {
        AppUtils.NavigationState.contentHidden = false;

        webView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        if (AppUtils.NavigationState.disconnectShown) {
            LinearLayout disconnectLayout = (LinearLayout) this.findViewById(R.id.disconnectCoverLayout);
            View otherLayout = this.findViewById(R.id.disconnectedLayout);
            disconnectLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without a connection, only the disconnect overlay is shown. Otherwise content is shown
     * again, an open drawer is closed, and navigation goes back. With exactly one entry on the URL
     * stack, that entry is popped and the activity's default back runs, which leaves the activity.
     * With any other count, AppUtils.goBack decides where to go.
     */
    @Override
    public void onBackPressed() {
        if (AppUtils.checkConnection(this)) {
            showContent();

            // close the drawer if it is open
            if (drawerToggle.isDrawerIndicatorEnabled() && drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            }
            ApplicationURLStack s = ((ApplicationURLStack) getApplicationContext());
            if (s.urlStack.size() == 1) {
                s.urlStack.pop();
                super.onBackPressed();
            } else {
                AppUtils.goBack(this);
            }
        } else
            AppUtils.showDisconnectOverlay(this, true);
    }


    /**
     * Passes configuration changes on to the drawer toggle as well, so its indicator stays in
     * step.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Steps run in a fixed order. The delegate and layout come first, then super.init() creates
     * appView from that layout, and only after init and initCookies is the web view client
     * attached to the view that appView wraps.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The delegate is created with this activity as both activity and callback, and it must
        // receive onCreate before its action bar is used.
        appCompatDelegate = android.support.v7.app.AppCompatDelegate.create(this, this);
        appCompatDelegate.onCreate(savedInstanceState);

        // The layout must be in place before super.init(), which finds the cwv web view through
        // makeWebView.
        setContentView(R.layout.base_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        appCompatDelegate.setSupportActionBar(toolbar);
        actionBar = appCompatDelegate.getSupportActionBar();

        // A blank title stops the action bar from showing a label; the tvTitle and ivAppLogo views
        // show page names and the logo instead.
        actionBar.setTitle(" ");
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.left_drawer);
        context = drawerLayout.getContext();

        // A null tint list keeps the drawer item icons in their own colours.
        navigationView.setItemIconTintList(null);

        navigationView.setNavigationItemSelectedListener(new NavigationListener(this));

        titleView = (TextView) findViewById(R.id.tvTitle);
        logoView = (ImageView) findViewById(R.id.ivAppLogo);



        // The toggle is added as a drawer listener so it tracks opening and closing. While its
        // indicator is off, the toolbar navigation button is handled by BackClickListener instead.
        drawerToggle = new DrawerToggle(this, this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        // hide nav drawer actionBar with back arrow by default
        drawerToggle.setDrawerIndicatorEnabled(false);
        navigationView.setItemBackgroundResource(R.drawable.drawer_list_selector);
        drawerToggle.setToolbarNavigationClickListener(new BackClickListener(this));

        // Cordova init creates appView through makeWebView; code below that uses appView must come
        // after this line.
        super.init();
        AppUtils.updateDevMode();

        // Runs after super.init() and AppUtils.updateDevMode(), and reads AppUtils.baseUrl when
        // called.
        initCookies();

        // SystemWebView is a WebView, so this cast holds for the engine built in makeWebView.
        webView = (WebView) appView.getView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // The client gets the Cordova engine so that SystemWebViewClient keeps Cordova's own
        // handling. UiMessageCallback is its PageListener and receives loaded URLs and failed
        // hosts.
        VeltelinWebViewClient webViewClient = new VeltelinWebViewClient((SystemWebViewEngine) appView.getEngine(), new UiMessageCallback(this));
        webView.setWebViewClient(webViewClient);


    }

    /**
     * Inflates drawer_menu into the options menu, then sets visibility on the navigation drawer's
     * own items. Feature flags first hide OTP, contact, pay history, wallet and recurring, and
     * then the secure flag decides which group shows. Returning false keeps the options menu
     * itself from being displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the actionBar if it is present.
        getMenuInflater().inflate(R.menu.drawer_menu, menu);

        MenuItem signInItem = navigationView.getMenu().findItem(R.id.signin);
        MenuItem signUpItem = navigationView.getMenu().findItem(R.id.signup);
        MenuItem otpItem = navigationView.getMenu().findItem(R.id.otp);
        if (!AppUtils.oneTimeEnabled)
            otpItem.setVisible(false);
        MenuItem contactItem = navigationView.getMenu().findItem(R.id.contactus);
        if (!AppUtils.contactUsEnabled)
            contactItem.setVisible(false);
        MenuItem helpItem = navigationView.getMenu().findItem(R.id.help);
        MenuItem dashItem = navigationView.getMenu().findItem(R.id.mydashboard);
        MenuItem profileItem = navigationView.getMenu().findItem(R.id.myprofile);
        MenuItem billHistoryItem = navigationView.getMenu().findItem(R.id.billhistory);
        MenuItem payHistoryItem = navigationView.getMenu().findItem(R.id.payhistory);
        if (!AppUtils.payEnabled)
            payHistoryItem.setVisible(false);
        MenuItem walletItem = navigationView.getMenu().findItem(R.id.mywallet);
        if (!AppUtils.payEnabled)
            walletItem.setVisible(false);
        MenuItem messageItem = navigationView.getMenu().findItem(R.id.mymessagecenter);
        MenuItem recurringItem = navigationView.getMenu().findItem(R.id.recurring);
        MenuItem spacerItem = navigationView.getMenu().findItem(R.id.spacer);
        MenuItem outagesItem = navigationView.getMenu().findItem(R.id.outages);
        if(!AppUtils.recurringEnabled || !AppUtils.payEnabled)
            recurringItem.setVisible(false);
        MenuItem signOutItem = navigationView.getMenu().findItem(R.id.signout);

        // Signed in: sign-in, sign-up and OTP are hidden, and the account items and sign-out are
        // shown.
        if (AppUtils.NavigationState.SecureNavigation.secure) {
            signInItem.setVisible(false);
            signUpItem.setVisible(false);
            otpItem.setVisible(false);
            dashItem.setVisible(true);
            profileItem.setVisible(true);
            walletItem.setVisible(true);
            messageItem.setVisible(true);
            recurringItem.setVisible(true);
            outagesItem.setVisible(true);
            spacerItem.setVisible(true);
            billHistoryItem.setVisible(true);
            payHistoryItem.setVisible(true);
            signOutItem.setVisible(true);
        } else {
            dashItem.setVisible(false);
            profileItem.setVisible(false);
            walletItem.setVisible(false);
            messageItem.setVisible(false);
            recurringItem.setVisible(false);
            outagesItem.setVisible(false);
            spacerItem.setVisible(false);
            billHistoryItem.setVisible(false);
            payHistoryItem.setVisible(false);
            signOutItem.setVisible(false);
        }

        return false;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Web view client that tracks page loads, shows the progress dialog and opens tel: links
     */
    class VeltelinWebViewClient extends SystemWebViewClient {

        /**
         * Outer activity reference, used for the connection check in onReceivedError.
         */
        final BaseWebActivity activity = BaseWebActivity.this;

        /**
         * Only the two-argument constructor sets this. fetchResource calls it with onUrlLoaded
         * after a typed response, and with onHostFailed after a certificate path failure.
         */
        private PageListener listener;

        /**
         * Runs fetchResource for the first URL given, off the main thread. The listener callbacks
         * it triggers therefore run on the background thread, and the built response is not
         * returned anywhere.
         */
        private class CertificateFetchTask extends AsyncTask<String, Void, Void> {
            @Override
            protected Void doInBackground(String... uri) {
                fetchResource(Uri.parse(uri[0]));
                return null;
            }
        }

        /**
         * Opens the URL over HTTPS with the socket factory from AppUtils.SslHelper, so that
         * factory's rules decide whether the server certificate is accepted. When a content type
         * comes back, any parameters after ';' are dropped (text/html; charset=utf-8 becomes
         * text/html), the listener gets onUrlLoaded, and the open stream is wrapped in the
         * response. A handshake failure with CertPathValidatorException anywhere in its cause
         * chain reports the host as failed. Other I/O errors, or a missing content type, give an
         * empty response.
         */
        private WebResourceResponse fetchResource(Uri uri) {
            HttpsURLConnection httpsURLConnection;
            try {
                httpsURLConnection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
                httpsURLConnection.setSSLSocketFactory(AppUtils.SslHelper.createSslSocketFactory(context));

                // getInputStream makes the connection and runs the TLS handshake, so a rejected
                // certificate shows up here as SSLHandshakeException.
                InputStream inputStream = httpsURLConnection.getInputStream();


                String contentType = httpsURLConnection.getContentType();
                String contentEncoding = httpsURLConnection.getContentEncoding();
                if (contentType != null) {
                    if (contentType.contains(";"))
                        contentType = contentType.split(";")[0].trim();
                    listener.onUrlLoaded(uri.toString());
                    return new WebResourceResponse(contentType, contentEncoding, inputStream);
                }
            } catch (SSLHandshakeException e) {
                if (hasCause(CertPathValidatorException.class, e)) {
                    //Invalid cert found
                    listener.onHostFailed(uri.getHost());
                }
            } catch (IOException e) {
            }

            return new WebResourceResponse(null, null, null);
        }

        /**
         * Walks the cause chain recursively. It returns true when exp or any cause is an instance
         * of tofind, and false once the chain ends at null. Example: an SSLHandshakeException
         * whose cause is a CertPathValidatorException matches on the second call.
         */
        public boolean hasCause(Class<? extends Throwable> tofind, Throwable exp) {
            return tofind.isInstance(exp) || exp != null &&
                    hasCause(tofind, exp.getCause());
        }


        /**
         * This constructor leaves listener unset.
         */
        public VeltelinWebViewClient(SystemWebViewEngine webViewEngine) {
            super(webViewEngine);
        }

        public VeltelinWebViewClient(SystemWebViewEngine webViewEngine, PageListener listener) {
            this(webViewEngine);
            this.listener = listener;
        }

        /**
         * History is cleared on every resource load and again when a page finishes, so the web
         * view keeps no back history of its own; going back works through the app's URL stack in
         * onBackPressed.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            view.clearHistory();
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            view.clearHistory();
            super.onPageFinished(view, url);
            // pageName becomes the text between the last '/' and the last '.', but only when the
            // dot comes after the slash. For example, .../secure/home.html gives home, while
            // .../secure/ leaves pageName unchanged.
            int lastSlashIndex = url.lastIndexOf('/'), lastPeriodIndex = url.lastIndexOf('.');
            if (lastPeriodIndex > lastSlashIndex)
                pageName = url.substring(lastSlashIndex + 1, lastPeriodIndex);
            // Reads document.title and passes the result to ScriptResultHandler.
            // evaluateJavascript exists only from KitKat on, so older devices get no title
            // callback.
            final String js = "javascript: function getTitle(){return(document.title);} getTitle();";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js, new ScriptResultHandler(this));
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }

        /**
         * On each page start the spinner may open, the certificate check may run, the stored
         * content visibility is applied again, and an SSO landing URL is turned into a secure
         * page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            // A new dialog is created on a page start while spinnerEnabled is set and none is
            // showing. onPageFinished, onPause and onStop dismiss it.
            if (AppUtils.NavigationState.spinnerEnabled && (progressDialog == null || !progressDialog.isShowing())) {
                progressDialog = new ProgressDialog(BaseWebActivity.this, R.style.BDEDialogTheme);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                progressDialog.show();
            }

            // The certificate check runs only in production mode with directUrl unset.
            if (AppUtils.prodMode && !AppUtils.directUrl) {
                new CertificateFetchTask().execute(url);
            }

            // Applies NavigationState.contentHidden again, so a new page keeps the hidden or shown
            // state.
            refreshContent();

            // An SSO landing URL carries its target after '?'. For .../ssolanding?landing=Bills,
            // the text after '?' is landing=Bills, which is stripped to Bills and opened as a
            // secure page.
            if (url.toLowerCase().trim().contains("ssolanding")) {
                url = url.substring(url.indexOf("?", 0) + 1, url.length()).replace("landing=", "").trim();
                if (!url.isEmpty()) {
                    AppUtils.openPage("secure", url, BaseWebActivity.this);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Retries only for ERROR_CONNECT (-6), ERROR_HOST_LOOKUP (-2) and ERROR_UNKNOWN (-1),
            // and only while the server answers; other errors are left as they are.
            if ((errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN) && AppUtils.checkConnection(activity))
                view.loadUrl(failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links are handed to an ACTION_VIEW intent and the load in the web view is
            // stopped and overridden.
            if (url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                view.stopLoading();
                return true;
            }
            return false;
        }
    }

    /**
     * Any exception from unregistering is ignored, including the one for a receiver whose
     * registration failed in onResume.
     */
    @Override
    protected void onPause() {

        try {
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
        }

        super.onPause();

        // The dialog is set to null after it is dismissed, so onPageStarted creates a fresh one on
        // the next load.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * syncState runs after the state is restored, so the toggle indicator matches whether the
     * drawer is open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * A new receiver is built on every resume and replaces the reference to the one onPause
     * unregistered. If registration throws, the error is ignored and the receiver stays
     * unregistered.
     */
    @Override
    protected void onResume() {

        // Construct the receiver
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectionReceiver();
        try {
            // Register the connectivityReceiver
            registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception ex) {
        }

        super.onResume();
        // Every resume makes content visible and clears any hidden state left from earlier.
        showContent();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    protected void onStop() {

        super.onStop();

        // The dialog is set to null so no dismissed dialog is kept once the activity stops.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Stopping also clears the hidden flag and any flagged disconnect overlay.
        showContent();
    }

    /**
     * Only stores the coordinates in the shared AppUtils fields; nothing in this class requests
     * location updates.
     */
    @Override
    public void onLocationChanged(Location loc) {
        AppUtils.latitude = loc.getLatitude();
        AppUtils.longitude = loc.getLongitude();

    }

    /**
     * The toolbar home/up button goes back through AppUtils.goBack, the same call onBackPressed
     * makes when the stack does not hold exactly one entry, but without the connection check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            AppUtils.goBack(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
