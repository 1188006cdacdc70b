/*
 * Exercises the web page activity against the local portal server. It covers the address each page
 * loads, the cookies, title and spinner set around a load, the drawer's items and what they open,
 * links and errors reported by the WebView client, certificate checking, card scanning and the
 * offline overlay. Tests open pages through AppUtils.openPageWithOptions from a plain activity and
 * follow the started intent with Host.startNext. Page loads are driven by calling the
 * WebViewClient callbacks directly, with load() standing for a page's start, finish and title
 * script. setUp resets the static navigation state and feature flags in AppUtils, which every
 * activity reads and which outlive each test.
 */
package com.veltelin.abcco40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ApplicationURLStack;
import com.veltelin.abcco40.system.BaseWebActivity;
import com.veltelin.abcco40.system.ServiceClient;

import io.card.payment.CreditCard;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import portal.PortalServer;

/** The web page screen (DynamicActivity on BaseWebActivity) against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * The server from Host.portal(); one test edits its permissions map, and another uses its base
     * URL.
     */
    private PortalServer portal;
    /**
     * Holds urlStack, the history of opened pages that back navigation pops.
     */
    private ApplicationURLStack app;

    @Before
    public void setUp() throws Exception {
        portal = Host.portal();
        app = (ApplicationURLStack) RuntimeEnvironment.getApplication();
        // These statics carry the last page's navigation state; resetting them gives each test the
        // same starting point whatever order the tests run in.
        AppUtils.NavigationState.currentPage = "Default";
        AppUtils.NavigationState.transition = "fade";
        AppUtils.NavigationState.disconnectShown = AppUtils.NavigationState.goingBack = AppUtils.NavigationState.contentHidden = false;
        AppUtils.NavigationState.spinnerEnabled = true;
        // The drawer lists checked below assume that every feature is on.
        AppUtils.oneTimeEnabled = AppUtils.contactUsEnabled = AppUtils.payEnabled = AppUtils.recurringEnabled = true;
        // Empty OTP and SSO addresses keep those items inside the app;
        // flagsFromGetPermissionsReachTheDrawer sets both to reach the other routes.
        AppUtils.otpUrl = AppUtils.ssoLoginUrl = "";
        AppUtils.prodMode = AppUtils.networkCheckEnabled = true;
        AppUtils.directUrl = false;
    }

    @Test
    public void pageLoadsWithCookiesTitleDrawerAndGoesBack() {
        // The DeviceId is stored before the first page opens, yet the first cookie lacks it and
        // the sign-in page's cookie has it, as the assertions check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DeviceId", "1001").commit();
        DynamicActivity home = open(launcher(), "", "Default", Host.map("pagename", "default", "spinner", "true", "level", "root"), null);
        assertEquals(AppUtils.baseUrl + "Default.aspx", Host.loadedUrl(home));
        String cookies = CookieManager.getInstance().getCookie(AppUtils.baseUrl);
        assertTrue(cookies, cookies.contains("HybridApp=Platform=Android|Size=S|AppVersion=1.0|AppPkg=com.veltelin.abcco40|"));
        assertFalse(cookies.contains("DeviceId"));
        load(home, "Default");
        // With the title "Default" the logo shows; on the sign-in page the title text shows
        // instead and the logo is gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivAppLogo).getVisibility());
        assertEquals(Arrays.asList(R.id.signin, R.id.signup, R.id.otp, R.id.contactus, R.id.help), drawer(home));

        // press opens the drawer, taps the item and returns the activity that the tap started.
        DynamicActivity signIn = press(home, R.id.signin);
        assertEquals(AppUtils.baseUrl + "SignIn.aspx", Host.loadedUrl(signIn));
        assertTrue(CookieManager.getInstance().getCookie(AppUtils.baseUrl).contains("DeviceId=1001"));
        // A page start shows a ProgressDialog as the spinner.
        pageStarted(signIn);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // load() fires a second start before the finish; the assertion checks that the spinner
        // from the first start is closed once the page finishes.
        load(signIn, "Sign in to your account");
        assertFalse("a second page start keeps the one spinner", spinner.isShowing());
        TextView title = signIn.findViewById(R.id.tvTitle);
        assertEquals("Sign in to your account", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, signIn.findViewById(R.id.ivAppLogo).getVisibility());

        Toolbar toolbar = signIn.findViewById(R.id.toolbar);
        // The toolbar's ImageButton is its navigation button; clicking it goes back to the
        // previous page with the back_in animation.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        Activity back = Host.startNext(signIn);
        assertEquals(AppUtils.baseUrl + "Default.aspx", Host.loadedUrl(back));
        assertEquals(R.anim.back_in, shadowOf(back).getPendingTransitionEnterAnimationResourceId());
        // The back step pops sign-in off the stack and leaves only Default; pressing back on that
        // root page then finishes it and empties the stack.
        assertEquals(1, app.urlStack.size());
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertTrue(app.urlStack.isEmpty());
    }

    @Test
    public void stackTopGivesTheAddress() {
        Activity launcher = launcher();
        // With "history" false the page is not pushed on the stack, and the "url" parameter
        // becomes the query: Bills with "id=3" loads Secure/Bills.aspx?id=3.
        assertEquals(AppUtils.baseUrl + "Secure/Bills.aspx?id=3",
                Host.loadedUrl(open(launcher, "Secure", "Bills", Host.map("history", "false"), Host.map("url", "id=3"))));
        assertTrue(app.urlStack.isEmpty());
        // Map puts the stored coordinates into its query: 45.5 and -73.25 give
        // Latitude=45.5&Longitude=-73.25.
        AppUtils.latitude = 45.5;
        AppUtils.longitude = -73.25;
        assertEquals(AppUtils.baseUrl + "Map.aspx?Latitude=45.5&Longitude=-73.25", Host.loadedUrl(open(launcher, "", "Map", Host.map(), null)));
        // Passing true with an absolute "url" parameter loads that address as given. Without
        // "history" false the page is stacked, so Map and this page make two entries.
        AppUtils.openPageWithOptions("", "Outside", launcher, Host.map(), Host.map("url", AppUtils.baseUrl + "Help/Faq.aspx"), true);
        Activity outside = Host.startNext(launcher);
        assertEquals(AppUtils.baseUrl + "Help/Faq.aspx", Host.loadedUrl(outside));
        assertEquals(2, app.urlStack.size());
        // Both key down and key up are sent, as a real press would; the stack must drop by one,
        // not by two.
        outside.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        outside.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("one back key, one step back", 1, app.urlStack.size());
    }

    @Test
    public void flagsFromGetPermissionsReachTheDrawer() {
        // Edits the server's answer for the "launcher" permissions request; the finally block
        // restores it so that later tests see the original flags.
        Map<String, String> flags = portal.permissions.get("launcher");
        Map<String, String> saved = new HashMap<>(flags);
        try {
            flags.put("ContactUsEnabled", "0");
            // The {base} placeholder is replaced by the base URL, as the later assertion on the
            // browse intent shows.
            flags.put("OTPUrl", "{base}Pay/OneTime.aspx?src=app");
            flags.put("SSOLoginURL", "{base}Sso/Login.aspx");
            Activity launcher = launcher();
            // requestPermissions returns true here, and the flags it fetched decide the drawer
            // below.
            assertTrue(new ServiceClient(launcher).requestPermissions("launcher"));
            DynamicActivity home = open(launcher, "", "Default", Host.map("level", "root"), null);
            // ContactUsEnabled "0" removes contact us from the signed-out drawer.
            assertEquals(Arrays.asList(R.id.signin, R.id.signup, R.id.otp, R.id.help), drawer(home));

            // With an OTP address set, the one-time pay item opens no page in the app; it first
            // asks whether to leave for the browser.
            assertNull(press(home, R.id.otp));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.otp_browse_confirm), shadowOf(confirm).getMessage().toString());
            // The negative button is the one that goes ahead: it starts an ACTION_VIEW intent for
            // the resolved OTP address.
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.runFor(10);
            Intent browse = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(AppUtils.baseUrl + "Pay/OneTime.aspx?src=app", browse.getDataString());

            // With an SSO address set, sign in loads the SSO login page instead of SignIn.aspx.
            DynamicActivity sso = press(home, R.id.signin);
            assertEquals(AppUtils.baseUrl + "Sso/Login.aspx", Host.loadedUrl(sso));
        } finally {
            flags.clear();
            flags.putAll(saved);
        }
    }

    /**
     * The tall screen qualifier gives the drawer room to lay out all twelve items, so drawer()
     * finds each one.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void securePageShowsSignedInDrawer() {
        // Opening in the "secure" folder gives the signed-in drawer, and R.id.spacer counts as one
        // of its items.
        DynamicActivity home = open(launcher(), "Secure", "Home", Host.map("level", "root", "folder", "secure"), null);
        load(home, "Home");
        assertEquals(Arrays.asList(R.id.mydashboard, R.id.myprofile, R.id.billhistory, R.id.payhistory, R.id.mywallet,
                R.id.mymessagecenter, R.id.recurring, R.id.spacer, R.id.outages, R.id.contactus, R.id.help, R.id.signout), drawer(home));
        // Outages opens no page; it runs a script in the current page instead.
        assertNull(press(home, R.id.outages));
        assertEquals("javascript: loadOutagePanelFromMobileApp();", Host.loadedUrl(home));
        assertEquals(AppUtils.baseUrl + "Secure/Bills.aspx", Host.loadedUrl(press(home, R.id.billhistory)));
        // Signing out loads default.aspx in a new page, clears the secure flag and brings back the
        // signed-out drawer.
        DynamicActivity out = press(home, R.id.signout);
        assertEquals(AppUtils.baseUrl + "default.aspx", Host.loadedUrl(out));
        assertFalse(AppUtils.NavigationState.SecureNavigation.secure);
        assertEquals(Arrays.asList(R.id.signin, R.id.signup, R.id.otp, R.id.contactus, R.id.help), drawer(out));
    }

    @Test
    public void pageLinksRedirectAndDial() throws Exception {
        DynamicActivity page = open(launcher(), "", "SignIn", Host.map(), null);
        WebView web = page.findViewById(R.id.cwv);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An SSO landing address with an empty landing value starts nothing.
        client.onPageStarted(web, AppUtils.baseUrl + "ssolanding.aspx?landing=", null);
        assertNull(shadowOf(page).getNextStartedActivity());
        // With landing=Bills the page goes on to secure/Bills.aspx in a new activity.
        client.onPageStarted(web, AppUtils.baseUrl + "SsoLanding.aspx?landing=Bills", null);
        assertEquals(AppUtils.baseUrl + "secure/Bills.aspx", Host.loadedUrl(Host.startNext(page)));

        // The client takes tel: links out of the WebView by returning true, and hands them to an
        // ACTION_VIEW intent with the same address.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:18005550142"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:18005550142", dial.getDataString());
        // Error code -2, with the server reachable, reloads the failing address.
        client.onReceivedError(web, -2, "host lookup", AppUtils.baseUrl + "Retry.aspx");
        assertEquals(AppUtils.baseUrl + "Retry.aspx", Host.loadedUrl(page));
        // Binding to port 0 and closing at once yields a local port that nothing listens on, so
        // the base URL below points at an unreachable server.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        AppUtils.baseUrl = "https://localhost:" + gone.getLocalPort() + "/";
        client.onReceivedError(web, -6, "connect", AppUtils.baseUrl + "Again.aspx");
        // The -6 error does not reload, so the last loaded page is still Retry.aspx at the
        // portal's address.
        assertEquals("no retry while the server is out of reach", portal.baseUrl(AppUtils.appFolder) + "Retry.aspx", Host.loadedUrl(page));
    }

    @Test
    public void certificateNotPinnedShowsError() throws Exception {
        // Builds a self-signed certificate for CN=localhost with a fresh RSA key, valid from the
        // epoch until 86400000 ms (one day) from now, for a TLS server other than the portal.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V1CertificateGenerator cert = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=localhost");
        cert.setSerialNumber(BigInteger.ONE);
        cert.setIssuerDN(name);
        cert.setSubjectDN(name);
        cert.setNotBefore(new Date(0));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        cert.setPublicKey(pair.getPublic());
        cert.setSignatureAlgorithm("SHA256WithRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("other", pair.getPrivate(), "pw".toCharArray(), new Certificate[]{cert.generate(pair.getPrivate())});
        // The key store's one entry becomes the server's certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "pw".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free loopback port; a backlog of 1 is enough for the single connection
        // the page makes.
        SSLServerSocket other = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Accepts one connection and starts the handshake; exceptions are ignored because the test
        // checks the app's dialog, not this side of the connection.
        new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) other.accept()) {
                socket.startHandshake();
            } catch (Exception e) {
            }
        }).start();

        // With "spinner" false no progress dialog opens, so the error dialog is the only one
        // shown, as the count below checks.
        DynamicActivity page = open(launcher(), "", "Default", Host.map("spinner", "false"), null);
        WebView web = page.findViewById(R.id.cwv);
        // A start on the portal's own address raises no dialog; the next start, on the other
        // server, does.
        shadowOf(web).getWebViewClient().onPageStarted(web, AppUtils.baseUrl + "Default.aspx", null);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://localhost:" + other.getLocalPort() + "/adoxsdirect/Default.aspx", null);
        // The dialog appears only after the connection to that server, so the test waits for it.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        other.close();
        // The error is a support-library AlertDialog, so it is read through ShadowDialog and its
        // android.R.id.message view rather than through ShadowAlertDialog.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(page.getString(R.string.ssl_pinning_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runFor(10) lets the dismissal run before isShowing is checked.
        Host.runFor(10);
        assertFalse(error.isShowing());
    }

    @Test
    public void cardScanFillsTheCardField() {
        DynamicActivity pay = open(launcher(), "Secure", "PayAdd", Host.map(), null);
        // lastError names the page field that the scanned number goes into.
        AppUtils.lastError = "txtCardNumber";
        // A cancelled result with request code 5 evaluates no script.
        shadowOf(pay).callOnActivityResult(5, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf((WebView) pay.findViewById(R.id.cwv)).getLastEvaluatedJavascript());
        // Worked case: card number 4111111111111111 with field txtCardNumber gives a script that
        // sets document.getElementById('txtCardNumber').value to that number and then calls
        // itself.
        Intent scan = new Intent().putExtra("io.card.payment.scanResult", new CreditCard("4111111111111111", 12, 2030, "123", null, null));
        shadowOf(pay).callOnActivityResult(5, Activity.RESULT_OK, scan);
        assertEquals("javascript:function populateCardNumber() {document.getElementById('txtCardNumber').value='4111111111111111';} populateCardNumber();",
                shadowOf((WebView) pay.findViewById(R.id.cwv)).getLastEvaluatedJavascript());
    }

    @Test
    public void connectivityChangeShowsOverlayThenReloads() {
        DynamicActivity page = open(launcher(), "", "Default", Host.map("level", "root"), null);
        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so the test can restore it and bring the page back online.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        View web = page.findViewById(R.id.linLayWebViewContainer), message = page.findViewById(R.id.disconnectedLayout);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the web view's container hides and the disconnected message shows.
        connectivityChanged(page);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());
        // While offline, back neither finishes the page nor pops the stack, and drawer items open
        // nothing.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, app.urlStack.size());
        assertNull(press(page, R.id.signin));
        // Advancing by the disconnect_box_delay resource hides the message box again.
        Host.runFor(page.getResources().getInteger(R.integer.disconnect_box_delay));
        assertEquals(View.GONE, message.getVisibility());

        // Back online, the container shows again and disconnectShown is cleared.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        connectivityChanged(page);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(AppUtils.NavigationState.disconnectShown);
    }

    /** Delivers the broadcast to the receiver the page registered, with the page as its context, as Android does. */
    private void connectivityChanged(Activity page) {
        int delivered = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                receiver.broadcastReceiver.onReceive(page, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                delivered++;
            }
        // Exactly one receiver must handle the action; none means the page never registered, and
        // two would apply the change twice.
        assertEquals(1, delivered);
    }

    /**
     * A plain Activity to open pages from, so each test's first page has no app screen before it.
     */
    private static Activity launcher() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static DynamicActivity open(Activity from, String folder, String label, HashMap<String, String> attrs, HashMap<String, String> params) {
        // Passes false, unlike the true used for the absolute address in stackTopGivesTheAddress.
        AppUtils.openPageWithOptions(folder, label, from, attrs, params, false);
        // The cast fails if the started activity is not a DynamicActivity; a null from
        // Host.startNext passes through.
        return (DynamicActivity) Host.startNext(from);
    }

    private static void pageStarted(Activity page) {
        WebView web = page.findViewById(R.id.cwv);
        // Replays the start of whatever URL the WebView loaded last.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
    }

    /** The host's part of a page load: start, finish, and the page's document.title for the title script. */
    private static void load(Activity page, String documentTitle) {
        pageStarted(page);
        WebView web = page.findViewById(R.id.cwv);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // evaluateJavascript hands back a string result JSON-quoted, so the title is wrapped in
        // quotes before it reaches the page's callback.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + documentTitle + "\"");
    }

    /** Opens the drawer and lists the ids of the items it shows. */
    private static List<Integer> drawer(BaseWebActivity page) {
        List<Integer> shown = new ArrayList<>();
        // Only shown items count, so items the page hides drop out of the list.
        for (NavigationMenuItemView item : items(page)) if (item.isShown()) shown.add(item.getItemData().getItemId());
        return shown;
    }

    /** Taps a shown drawer item; returns the page it opened, if any. */
    private static DynamicActivity press(BaseWebActivity page, int id) {
        // Taps every shown item with this id; if none matches, nothing is clicked.
        for (NavigationMenuItemView item : items(page))
            if (item.isShown() && item.getItemData().getItemId() == id) item.performClick();
        // Returns whatever Host.startNext gives; tests assert null when the tap opened no
        // activity.
        return (DynamicActivity) Host.startNext(page);
    }

    private static List<NavigationMenuItemView> items(BaseWebActivity page) {
        ((DrawerLayout) page.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opening without animation and then running 100 ms lets the drawer lay out its item views
        // before they are collected.
        Host.runFor(100);
        List<NavigationMenuItemView> items = new ArrayList<>();
        collect(page.findViewById(R.id.left_drawer), items);
        return items;
    }

    private static void collect(View view, List<NavigationMenuItemView> items) {
        // The search does not go inside item views, so each item is collected once.
        if (view instanceof NavigationMenuItemView) items.add((NavigationMenuItemView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), items);
    }
}
