package com.veltelin.abcco40.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.veltelin.abcco40.DynamicActivity;
import com.veltelin.abcco40.R;
import com.veltelin.abcco40.secure.ViewBillActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AppUtils {
    public static final int sdkVersion = android.os.Build.VERSION.SDK_INT; // Detect application SDK version
    public static double latitude;
    public static double longitude;
    public static String badgeCount = "0"; // Number of messages to display in badges
    public static boolean largeScreen = false; // Variable to checks if screen is large
    public static boolean devSslEnabled = false; // Development SSL mode for development environments
    public static final String databaseName;
    public static final String appName;
    public static String accountFieldId = "";
    public static String lastTitle = "";
    public static boolean recurringEnabled = false;
    public static int cameraSlideIndex = -1;
    public static int pushSlideIndex = -1;
    public static int accountSlideIndex = -1;
    public static String baseUrl = "";
    public static String serviceUrl = "";
    public static String routingNumber = "";
    public static boolean prodMode = true;
    public static Boolean debugFlag = false;
    public static final String[] fontFiles = {"font.otf"};
    public static boolean networkCheckEnabled = true;
    public static boolean pushEnabled = true;
    public static String institutionNumber = "";
    public static String resultMessage = "";
    public static String institutionFieldId = "";
    public static String accountNumber = "";
    public static int resultCode = 0;
    public static boolean payEnabled = true;
    public static String lastError = "";
    public static String otpUrl = ""; // OTP page URL from the OTPUrl flag; the drawer's OTP item confirms it first
    public static int timeoutSeconds = 20;
    public static String countryCookie = "";
    public static boolean directUrl = false;
    public static int slideCount = 5;
    public static boolean contactUsEnabled = true;
    /**
     * Starts as "BDE" for databaseName and is replaced by the environment's folder in the static
     * block.
     */
    public static String appFolder = "BDE";
    public static String permissionFolderKey = "PermissionFolder";
    public static String permissionPageKey = "PermissionPageName";
    public static String permissionAppParamsKey = "PermissionAppParameters";
    public static String permissionUrlParamsKey = "PermissionUrlParameters";
    public static String lastRequest = "";
    public static String ssoLoginUrl = "";
    public static boolean oneTimeEnabled = true;
    public static String routingFieldId = "";
    public static enum NavigationMode {
        TOOLBAR, MENU
    };
    //region NavigationState Class
    public static final class NavigationState {
        public static String currentPage = "Default"; // Label of the current page
        public static boolean disconnectShown = false; // Whether disconnected dialog is currently being displayed
        public static String transition = "fade"; // Default page navigation transition
        public static boolean spinnerEnabled = true; // Whether to display loading dialog before the page loads
        public static boolean contentHidden = false;
        public static boolean goingBack = false; // Manual backwards navigation or goBack() to another page in the stack?
        //region SecureNavigation Class
        public static final class SecureNavigation {
            public static boolean secure; // Whether the current page belongs to the secure folder
        }
        //endregion
    }
    //endregion
    //region ServiceCall Enum
    public static enum ServiceCall {
        ONETIMESYC, VALIDATE_CATALOG, VALIDATE_PAYMENT_ACCOUNT, ONETIMEPAY,
        VBSSYNC, VBS_SSOSYNC, VBS_VIEWBILL, VBS_EMAILBILL, VBS_PAYADD, VBS_PAYEDIT, VBS_PAYCANCEL, CONTACTSYC, SEND_EMAIL, UPDATE_MESSAGE, VIEW_PAYMENT_HISTORY, VIEW_BILL_HISTORY, APP_PERMISSION, RECURRING_PAYMENTS,
        ENROLL_ACCOUNTS, PAYMENT_ACCOUNTS, NOTIFICATIONS, SEND_PIN_CODE, VALIDATE_PIN_CODE, EXCEPTION, VBS_ESERTS, GET_PDF_STREAM, REGISTER_PUSH_TOKEN, UPDATE_PUSH_PROFILE, GET_PUSH_MESSAGE, UPDATE_PUSH_TOKEN
    }
    //endregion
    //region Environment Enum
    public static enum ServerEnvironment {
        LOCAL, EMULATOR, DEV, TEST, PREP, DEMO, PROD
    }
    /**
     * A final constant, so the switch below chooses the URLs once, at class initialisation.
     */
    public static final ServerEnvironment environment = ServerEnvironment.PROD;

    static {
        // Database file name is taken before the environment picks the folder
        databaseName = appFolder + ".db";

        // Each branch sets appFolder first because both URLs are built from it.
        switch (environment) {
            case PROD:
                appFolder = "adoxsdirect";
                baseUrl = "https://secure.portal.example/" + appFolder + "/";
                serviceUrl = "https://secure.portal.example/" + appFolder + "/MobileWCFService.svc";
                break;
            case PREP:
                appFolder = "ABCCO40";
                baseUrl = "https://prep.portal.example/" + appFolder + "/";
                serviceUrl = "https://prep.portal.example/" + appFolder + "/MobileWCFService.svc";
                break;
            case TEST:
                appFolder = "bde";
                baseUrl = "https://test.portal.example/" + appFolder + "/";
                serviceUrl = "https://test.portal.example/" + appFolder + "/MobileWCFService.svc";
                break;
            case DEMO:
                appFolder = "adoxsdirect";
                baseUrl = "https://demo.portal.example/" + appFolder + "/";
                serviceUrl = "https://demo.portal.example/" + appFolder + "/MobileWCFService.svc";
                break;
            case EMULATOR:
                appFolder = "bde";
                baseUrl = "http://10.0.2.2/" + appFolder + "/";
                serviceUrl = "http://10.0.2.2/" + appFolder + "/MobileWCFService.svc";
                break;
            case DEV:
                appFolder = "bde";
                baseUrl = "https://dev.portal.example/" + appFolder + "/";
                serviceUrl = "https://dev.portal.example/" + appFolder + "/MobileWCFService.svc";
                break;
            default:
                appFolder = "bde";
                baseUrl = "https://dev.portal.example/" + appFolder + "/";
                serviceUrl = "https://dev.portal.example/" + appFolder + "/MobileWCFService.svc";
                break;
        }

        // Taken after the switch, so appName follows the environment's folder, while databaseName
        // keeps the initial "BDE" value.
        appName = appFolder;
    }
    //endregion

    /**
     * Converts dp to pixels based on device density
     * @param dp
     * @return pixel value
     */
    public static int dpToPx(int dp)
    {
        // Uses the system display density, so 16 dp at density 2.0 gives 32 px. Math.round rounds
        // halves up: 15 dp at 1.5 gives 22.5, which becomes 23.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    /**
     * Finds the largest camera preview size available
     * @param sizes
     * @return Camera.Size
     */
    public static Camera.Size largestSize(List<Camera.Size> sizes)
    {
        // An empty list returns null. Sizes are ranked by width times height, and ties keep the
        // earlier entry.
        if(sizes.size() > 0) {
            Camera.Size largest = sizes.get(0);
            for (Camera.Size size : sizes) {
                if ((size.height * size.width) > (largest.height * largest.width)) {
                    largest = size;
                }
            }
            return largest;
        }
        else
            return null;
    }
    /**
     * Checks whether the list holds a size with the same width and height
     * @param sizes
     * @param target
     * @return Boolean
     */
    public static boolean containsSize(List<Camera.Size> sizes, Camera.Size target)
    {
        if (sizes.size() > 0) {
            for (Camera.Size size : sizes) {
                // Matches by dimensions, so a different Size object with the same width and height
                // counts.
                if (size.height == target.height && size.width == target.width) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Opens a page in a {@link DynamicActivity}
     * @param folder folder of the page, "secure" for secure pages
     * @param label page name
     * @param context context
     */
    public static void openPageWithOptions(String folder, String label, Context context, HashMap<String, String> attrSet, HashMap<String, String> paramSet, boolean directUrl, boolean... clearHistory)
    {
        Intent nextAct = new Intent();

        ApplicationURLStack app = ((ApplicationURLStack) context.getApplicationContext());

        // When the first optional flag is true, the whole history is cleared before the new page
        // is pushed.
        if(clearHistory.length > 0) {
            if(clearHistory[0])
                app.urlStack.clear();
        }

        nextAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // On backwards navigation the target is already on top of the stack (goBack left it
        // there), so nothing is popped or pushed.
        if (!NavigationState.goingBack) {
            // Remove all pages from the stack greater than this page
            popBackTo((Activity)context, label);

            NavItem item = new NavItem(folder, label, attrSet, paramSet, directUrl);
            app.urlStack.push(item);
        }

        // Stores whether the page was opened with directUrl; goBack always reopens pages with
        // false.
        AppUtils.directUrl = directUrl;
        NavigationState.currentPage = label; // Flags current page

        // Starts the bill viewer for bills with a url, DynamicActivity otherwise
        if (label.equalsIgnoreCase("ViewPay") && paramSet != null && paramSet.containsKey("url")) { // View bill
            nextAct.setClass(context, ViewBillActivity.class);
            nextAct.putExtra("BillId", paramSet.get("url"));
        } else {
            nextAct.setClass(context, DynamicActivity.class);
        }

        // Both page and label must be non-null here and above. Every other folder value, including
        // empty, marks the page as not secure.
        if(!folder.isEmpty() && folder.equalsIgnoreCase("secure")) {
            NavigationState.SecureNavigation.secure = true;
        } else {
            NavigationState.SecureNavigation.secure = false;
        }

        if (attrSet != null && attrSet.containsKey("transition")) {
            NavigationState.transition = attrSet.get("transition");
        }

        if (attrSet != null && attrSet.containsKey("spinner")) {
            NavigationState.spinnerEnabled = Boolean.parseBoolean(attrSet.get("spinner"));
        }

        if (AppUtils.networkCheckEnabled || AppUtils.checkConnection(context)) {
            context.startActivity(nextAct);
        } else {
            showDisconnectOverlay(context, true);
        }
    }

    /**
     * Opens a page in a {@link DynamicActivity}
     * @param folder folder of the page
     * @param label page name
     * @param context context
     */
    public static void openPage(String folder, String label, Context context)
    {
        openPageWithOptions(folder, label, context, new HashMap<String, String>(), null, false);
    }

    /**
     * Opens a page in a {@link DynamicActivity} for single sign-on
     * @param page page name
     * @param label unused
     * @param context context
     */
    public static void openSsoPage(String page, String label, Context context, HashMap<String, String> paramSet)
    {
        ApplicationURLStack app = ((ApplicationURLStack) context.getApplicationContext());

        Intent nextAct = new Intent(context, DynamicActivity.class);
        // Pushed without attributes, so no transition or spinner setting is stored for this item.
        NavItem item = new NavItem("", page, paramSet, false);
        app.urlStack.push(item);

        // Flags current page
        NavigationState.currentPage = page;

        // Marks the launch as single sign-on
        nextAct.putExtra("SSO", true);

        // This only ever sets secure to true. A value left from an earlier page stays when the
        // folder is missing or not "secure".
        if (paramSet != null && paramSet.containsKey("folder")) {
            String folder = paramSet.get("folder");
            if (folder.equalsIgnoreCase("secure")) {
                NavigationState.SecureNavigation.secure = true;
            }
        }

        context.startActivity(nextAct);
    }

    /**
     * Finds a page in the navigation stack (the root page when the name is empty), removes the pages above it and returns it
     * @param context
     * @param name page to search for
     * @param label unused
     * @return found item, or null
     */
    private static NavItem findAndPopPage(Activity context, String name, String label) {
        ApplicationURLStack app = ((ApplicationURLStack) context.getApplicationContext());

        // Starting at -1 means that when nothing matches, the loop below removes nothing and null
        // is returned.
        int numRemove = -1;
        // The search pops from a copy so that a failed search leaves the real stack untouched.
        Stack<NavItem> current = (Stack<NavItem>) app.urlStack.clone();
        int size = app.urlStack.size();
        NavItem match = null;
        while(size >= 1) {
            NavItem item = current.pop();
            // An empty name means "go to the root page"; otherwise the topmost item whose label
            // matches, ignoring case, wins.
            if (name.isEmpty() ? item.isRoot() : item.getLabel().equalsIgnoreCase(name)) {
                // Found our match, remove remaining items and break out
                numRemove = app.urlStack.size() - size;
                match = item;
                break;
            }
            size--;
        }
        current.clear();

        while(numRemove > 0) {
            app.urlStack.pop();
            numRemove--;
        }

        return match;
    }

    /**
     * Replicates the "back" button event, process all back navigations
     * @param context
     */
    public static void goBack(Activity context)
    {
        ApplicationURLStack app = ((ApplicationURLStack) context.getApplicationContext());
        try {
            NavItem currItem = app.urlStack.pop();
            NavItem targetItem = null;

            // A leaf page jumps back to its pop-to target, not to the previous item. When the
            // previous item is a leaf, its own target is used instead.
            if (currItem.isLeaf()) {
                targetItem = findAndPopPage(context, currItem.getPopToPage(), currItem.getPopToFolder());
            } else {
                // With only one item, the pop above has already emptied the stack, so peek throws
                // and the method returns without navigating.
                targetItem = app.urlStack.peek();
                if (targetItem.isLeaf()) {
                    targetItem = findAndPopPage(context, targetItem.getPopToPage(), targetItem.getPopToFolder());
                }
            }
            // A pop-to target that is not in the stack leaves it as it is: back goes to its top.
            if (targetItem == null) targetItem = app.urlStack.peek();

            // Flags current page
            NavigationState.currentPage = targetItem.getLabel();

            // Marks backwards navigation so the page isn't pushed again
            NavigationState.goingBack = true;

            // Backwards navigation should never use a spinner
            targetItem.removeAttribute("spinner");

            // Runs with goingBack set, so openPageWithOptions will not push this item a second
            // time.
            openPageWithOptions(targetItem.getFolder(), targetItem.getLabel(), context, targetItem.getAttributes(), targetItem.getParams(), false);
        } catch(EmptyStackException ex) {}
    }

    public static void popBackTo(Activity context, String label)
    {
        ApplicationURLStack app = ((ApplicationURLStack) context.getApplicationContext());

        int numRemove = 0;
        // The search pops from a copy, so when no label matches, numRemove stays 0 and the stack
        // is unchanged.
        Stack<NavItem> current = (Stack<NavItem>) app.urlStack.clone();
        int size = app.urlStack.size();
        while(size >= 1) {
            NavItem item = current.pop();
            if (item.getLabel().equalsIgnoreCase(label)) {
                // Found our match, remove remaining items and break out
                numRemove = app.urlStack.size() - (size - 1);
                break;
            }
            size--;
        }
        current.clear();

        while(numRemove > 0) {
            app.urlStack.pop();
            numRemove--;
        }
    }

    /**
     * Updates the launcher badge with the message count on Sony, HTC and Samsung devices
     * @param context
     * @param count either the count or a "name=count" pair
     */
    public static void updateBadgeCount(Context context, String count) {
        String manufacturer = Build.MANUFACTURER;
        // A "name=count" pair keeps only the part after the first "=", e.g. "Inbox=3" gives "3". A
        // leading "=" fails the > 0 test and keeps the whole string.
        badgeCount = count.indexOf("=") > 0 ? count.split("=")[1] : count;
        Intent badgeIntent = new Intent();

        // badgeCount is already updated when this returns, even though no launcher is told.
        if (manufacturer == null) {
            return;
        }

        try {
            String launcherActivity = context.getPackageName() + ".MainSplashActivity";
            if (manufacturer.toLowerCase(Locale.US).contains("sony")) {
                badgeIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherActivity);
                if (badgeCount.equalsIgnoreCase("0")) {
                    badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
                } else {
                    badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
                }
                // A non-numeric count throws NumberFormatException here, and the catch below
                // swallows it.
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", Integer.valueOf(badgeCount));
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
            } else if (manufacturer.toLowerCase(Locale.US).contains("htc")) {
                Intent shortcutIntent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
                shortcutIntent.putExtra("packagename", context.getPackageName());
                shortcutIntent.putExtra("count", Integer.valueOf(badgeCount));
                context.sendBroadcast(shortcutIntent);

                badgeIntent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                badgeIntent.putExtra("com.htc.launcher.extra.COMPONENT", new ComponentName(context, launcherActivity).flattenToShortString());
                badgeIntent.putExtra("com.htc.launcher.extra.COUNT", Integer.valueOf(badgeCount));
            } else if (manufacturer.toLowerCase(Locale.US).contains("samsung")) {
                // Samsung launchers read the count from their badge provider
                ContentResolver resolver = context.getContentResolver();
                Uri badgeUri = Uri.parse("content://com.sec.badge/apps");
                ContentValues values = new ContentValues();
                values.put("package", context.getPackageName());
                values.put("class", launcherActivity);
                values.put("badgecount", Integer.valueOf(badgeCount));
                // The provider row is updated first and inserted only when no row matched. Samsung
                // returns early because there is no broadcast to send.
                if (resolver.update(badgeUri, values, "package=? AND class=?", new String[]{context.getPackageName(), launcherActivity}) == 0) {
                    resolver.insert(badgeUri, values);
                }
                return;
            } else {
                return;
            }

            // Only the Sony and HTC branches reach this broadcast.
            context.sendBroadcast(badgeIntent);
        } catch (Exception ex) {}
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no status_bar_height dimension.
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static void updateDevMode() {
        String checkedUrl = baseUrl.toLowerCase();
        // Plain substring tests on the lower-cased base URL, so any host containing one of these
        // words counts as development.
        if (checkedUrl.contains("dev") ||
                checkedUrl.contains("test") ||
                checkedUrl.contains("corp3816") ||
                checkedUrl.contains("demo") ||
                checkedUrl.contains("10.0.2.2")) { // emulator host
            // applyDevSsl reads this flag, so it has no effect until this method has run.
            devSslEnabled = true;
            // prodMode is only cleared here, never set back to true.
            prodMode = false;
        } else {
            devSslEnabled = false;
        }
    }

    /**
     * Checks the connection on a separate thread and waits for the result
     * @param context
     * @return Boolean
     * @preserve
     */
    public static boolean checkConnection(Context context) {
        // A one-element array lets the worker thread hand back its result. join() makes the
        // thread's write visible here.
        boolean connected[] = new boolean[1];
        Thread connectionTest = new NetworkCheckThread(context, connected);

        try {
            connectionTest.start();
            // Blocks the calling thread until the check finishes. If interrupted, whatever is in
            // the array is returned, false by default.
            connectionTest.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return connected[0];
    }
    /**
     * Shows the web view container again and clears the disconnected flag
     * @param context
     */
    public static void reloadCurrentPage(Context context) {
        final Activity ctx = (Activity)context;
        View linLayWebViewContainer = ctx.findViewById(R.id.linLayWebViewContainer);
        linLayWebViewContainer.setVisibility(View.VISIBLE);
        ApplicationURLStack app = ((ApplicationURLStack)context.getApplicationContext());
        String url = baseUrl;
        if (app != null && app.urlStack.size() > 0) {
            NavItem item = app.urlStack.peek();
            String folder = item.getFolder();
            String page = item.getLabel();
            String attrs = item.buildQueryString();

            if (folder != "") {
                url = String.format("%s%s/%s.aspx%s", baseUrl, folder, page, attrs);
            } else {
                url = String.format("%s%s.aspx%s", baseUrl, page, attrs);
            }
        }
        // Clearing the flag lets the next non-priority showDisconnectOverlay call show the cover
        // again.
        NavigationState.disconnectShown = false;
    }
    //region isLeafPage
    /**
     * @param context
     * @return Boolean
     * @preserve
     */
    public static boolean isLeafPage(Context context) {
        boolean isLeaf = false;
        ApplicationURLStack app = ((ApplicationURLStack)context.getApplicationContext());

        try {
            NavItem item = app.urlStack.peek();
            // A leaf is a top item whose "level" attribute equals "leaf", ignoring case. Items
            // without that attribute are never leaves.
            if (item != null && item.getAttribute("level") != null && item.getAttribute("level").equalsIgnoreCase("leaf")) {
                isLeaf = true;
            }
        } catch(EmptyStackException ex) {
            Activity ctx = (Activity)context;
            ctx.finish();
        }

        return isLeaf;
    }
    //endregion
    /**
     * Is tutorial turned on?
     * @return Boolean
     * @preserve
     */
    //region isTutorialPending
    public static boolean isTutorialPending(Context context) {
        boolean pending = false;
        try {
            SharedPreferences tuto = context.getSharedPreferences("tutorialPref", Context.MODE_PRIVATE);
            int tutOff = tuto.getInt("tutorialOff", 0);
            // An unset value reads as 0, so the tutorial counts as pending until setTutorialOff
            // stores 1. A read error returns false.
            if (tutOff < 1) {
                pending = true;
            }
        } catch (Exception ex) {}
        return pending;
    }
    //endregion
    /**
     * Turns the tutorial off
     * @param context
     * @preserve
     */
    //region tutorialOff
    public static void setTutorialOff(Context context) {
        try {
            SharedPreferences tuto = context.getSharedPreferences("tutorialPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor tutoEdt = tuto.edit();
            tutoEdt.putInt("tutorialOff", 1);
            // commit() writes synchronously, so isTutorialPending sees the change immediately
            // after.
            tutoEdt.commit();
        } catch (Exception ex) {}
    }
    //endregion
    /**
     * Collects device details and the push token
     * @param context
     * @return device info map
     * @preserve
     */
    public static Map<String, String> getDeviceInfo(Context context) {

        String token = FirebaseInstanceId.getInstance().getToken();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Map<String,String> device = new HashMap<String,String>();

        StringBuilder deviceInfo = new StringBuilder();

        String devSize = largeScreen ? "Platform=Android|Size=B|" : "Platform=Android|Size=S|";

        deviceInfo.append(devSize);

        for (Field field: Build.VERSION_CODES.class.getFields()) {
            String version = field.getName();
            int value = -1;
            try {
                // VERSION_CODES fields are static, so the receiver object is ignored. Every name
                // equal to the running SDK level is appended.
                value = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (value == Build.VERSION.SDK_INT){
                deviceInfo.append("VersionCode=" + version + "|");
            }
        }

        deviceInfo.append("API=" + AppUtils.sdkVersion + "|");
        deviceInfo.append("Release=" + Build.VERSION.RELEASE + "|");
        deviceInfo.append("Manufacturer=" + Build.MANUFACTURER + "|");
        // The result is one "|"-separated string: Platform, Size (B for large screens, S
        // otherwise), VersionCode entries, API, Release, Manufacturer, Model.
        deviceInfo.append("Model=" + Build.MODEL);

        device.put("DeviceInfo", deviceInfo.toString());
        device.put("Token", token);

        // DeviceId is sent only once a value other than the default "0" has been stored.
        if(!prefs.getString("DeviceId", "0").equalsIgnoreCase("0")){
            device.put("DeviceId", prefs.getString("DeviceId", "0"));
        }
        return device;
    }
    /**
     * @param str
     * @return Boolean
     * @preserve
     */
    //region isFlagSet
    public static boolean isFlagSet(String str) {
        // Only the exact string "1" is true; a null argument throws.
        return str.equals("1");
    }
    //endregion
    /**
     * Displays an error dialog with the given message resource
     * @param context
     * @param error
     * @preserve
     */
    //region showErrorDialog
    public static void showErrorDialog(Context context, int error) {
        AlertDialog adb = new AlertDialog.Builder(context).create();
        adb.setTitle(context.getResources().getString(R.string.ERROR));
        adb.setMessage(context.getResources().getString(error));
        adb.setButton(context.getResources().getString(R.string.okay), new DialogDismissListener());
        adb.show();
    }
    //endregion
    /**
     * Displays a dialog with the given title and message
     * @param context
     * @param title
     * @param msg
     * @param btnText
     * @preserve
     */
    //region showMessageDialog
    public static void showMessageDialog(Context context, String title, String msg, String btnText) {
        final AlertDialog adb = new AlertDialog.Builder(context).create();

        adb.setTitle(title);
        adb.setMessage(msg);
        adb.setButton(btnText, new DialogCloseListener());
        adb.show();
    }
    //endregion
    /**
     * Displays the native disconnect message cover
     * @param context
     * @param highPriority shows the cover even when it is already shown
     * @preserve
     */
    //region showDisconnectOverlay
    public static void showDisconnectOverlay(Context context, boolean highPriority) {
        // Once shown, the cover is not shown again until disconnectShown is cleared, unless
        // highPriority forces it.
        if (!NavigationState.disconnectShown || highPriority) {
            final Activity ctx = (Activity)context;
            LinearLayout linLayDisconnectCoverLayout = (LinearLayout)ctx.findViewById(R.id.disconnectCoverLayout);
            View disconnectedLayout = ctx.findViewById(R.id.disconnectedLayout);

            View mWebViewContainer = ctx.findViewById(R.id.linLayWebViewContainer);
            mWebViewContainer.setVisibility(View.GONE); // Hides layout containing webview
            linLayDisconnectCoverLayout.setVisibility(View.VISIBLE); // Shows transparent cover (only) over browser view
            disconnectedLayout.setVisibility(View.VISIBLE); // Displays non-browser reload container

            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_to_top);
            disconnectedLayout.startAnimation(animation);

            // The empty listener consumes taps on the message so they don't reach the views
            // underneath.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) { return; }
            };

            disconnectedLayout.setOnClickListener(clickListener);

            final Runnable r = new SlideOutRunnable(disconnectedLayout, context);

            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the UI thread.
            final Handler h = new Handler();
            // The message slides out after a delay read from resources.
            h.postDelayed(r, context.getResources().getInteger(R.integer.disconnect_box_delay));

            NavigationState.disconnectShown = true;
        }
    }
    //endregion
    /**
     * Shows the disconnected cover unless it is already shown
     * @param context
     * @preserve
     */
    //region refreshDisconnectOverlay
    public static void refreshDisconnectOverlay(Context context) {
        showDisconnectOverlay(context, false);
    }
    //endregion
    /**
     * Returns the file used for the cheque image
     * @param context
     * @return the cheque jpg file, or null if its folder can't be created
     * @preserve
     */
    //region getChequeFile
    public static File getChequeFile(Context context) {
        File chequeImgFile = null;
        File chequeImgDir = null;

        chequeImgDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "BDE");

        // Returns null only when the folder is missing and cannot be created. The jpg file itself
        // is not created here.
        if (!chequeImgDir.exists() && !chequeImgDir.mkdirs()) {
            return chequeImgFile;
        }

        chequeImgFile = new File(chequeImgDir.getPath() + File.separator + "cheque.jpg");

        return chequeImgFile;
    }
    //endregion
    /**
     * Asks the user to confirm before opening the given url
     * @param url
     * @param context
     * @preserve
     */
    //region showBrowseConfirm
    public static void showBrowseConfirm(String url, Context context) {
        final AlertDialog adb = new AlertDialog.Builder(context).create();
        adb.setTitle(context.getString(R.string.confirm));
        adb.setMessage(context.getString(R.string.otp_browse_confirm));
        adb.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.okay), new OpenUrlListener(url, context));
        adb.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.cancel), new NoOpDialogListener());
        adb.show();
    }
    //endregion
    /**
     * Decodes a url encoded string
     * @param dataString
     * @return decoded string
     * @preserve
     */
    //region urlDecode
    public static String urlDecode(String dataString) {
        return Uri.decode(dataString);
    }
    //endregion
    /**
     * Sets up the default TLS socket factory with the platform trust managers when the development SSL mode is on
     * @preserve
     */
    //region applyDevSsl
    public static void applyDevSsl() {
        // Does nothing unless updateDevMode found a development base URL.
        if (!devSslEnabled) { return; }

        try {
            // Use the platform's default trust managers to validate certificate chains
            final KeyManager[] keyManagers = null;
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final javax.net.ssl.TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            final SecureRandom secureRandom = new SecureRandom();
            SSLContext sslContext = null;

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, secureRandom);
            // Sets the process-wide default for HttpsURLConnection instances created afterwards.
            // On any exception the previous default stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    public static class SslHelper {
        private static SSLContext sslContext;

        public static SSLSocketFactory createSslSocketFactory(Context context) {
            KeyStore keyStore = loadCertificateStore(context);
            SSLSocketFactory socketFactory = null;

            if (keyStore != null) {
                String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

                try {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
                    trustManagerFactory.init(keyStore);

                    // The context is built only once. Later calls reuse it and ignore the trust
                    // managers built from the store they just loaded.
                    if (sslContext == null) {
                        sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                    }

                    socketFactory = sslContext.getSocketFactory();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // Null when the store could not be loaded or the context could not be set up.
            return socketFactory;
        }

        public static KeyStore loadCertificateStore(Context context) {
            KeyStore trustStore = null;

            try {
                trustStore = KeyStore.getInstance("PKCS12");
                // Loading from a null stream initialises an empty store, which then holds only the
                // one certificate below.
                trustStore.load(null, "".toCharArray());

                BufferedReader reader = null;
                String certProperty = "";
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                StringBuilder build = new StringBuilder();

                // Certificates embedded in build
                switch (environment) {
                    case PROD:
                        certProperty = "certs/prod/bde.cer";
                        break;
                    case PREP:
                        certProperty = "certs/prep/bde.cer";
                        break;
                }

                try {
                    reader = new BufferedReader(new InputStreamReader(context.getAssets().open(certProperty)));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        build.append(line + "\n");
                    }
                } catch (IOException e) {

                } finally {
                    if (reader != null) reader.close();
                }

                // The asset text is decoded as Base64 into the certificate bytes. If parsing them
                // fails, the CertificateException branch returns null.
                byte[] certificateBytes = Base64.decode(build.toString(), Base64.NO_WRAP);
                trustStore.setCertificateEntry("bde", certificateFactory.generateCertificate(new ByteArrayInputStream(certificateBytes)));
            } catch (KeyStoreException e) {
                e.printStackTrace();
                trustStore = null;
            } catch (IOException e) {
                e.printStackTrace();
                trustStore = null;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                trustStore = null;
            } catch (CertificateException e) {
                e.printStackTrace();
                trustStore = null;
            }

            return trustStore;
        }

        /**
         * Shows an error dialog with a custom message implying the app was unable to validate the server certificate.
         * @param context
         * */
        public static void showSslPinningError(final Context context) {
            android.support.v7.app.AlertDialog certPinningFailed = new android.support.v7.app.AlertDialog.Builder(context).create();
            // Not cancelable, so the dialog can only be dismissed through its button, which
            // SslErrorListener handles.
            certPinningFailed.setCancelable(false);
            certPinningFailed.setTitle(context.getString(R.string.ERROR));
            certPinningFailed.setMessage(context.getString(R.string.ssl_pinning_error));
            certPinningFailed.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.okay), new SslErrorListener(context));
            certPinningFailed.show();
        }
    }

}
