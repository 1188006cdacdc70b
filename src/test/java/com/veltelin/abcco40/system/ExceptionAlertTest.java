/*
 * Sends exception reports through ServiceClient.exceptionAlert to the portal from Host and reads
 * back what the portal recorded. One test checks the report fields arrive as sent. The other
 * checks the session token the client takes from the WebView cookies.
 */
package com.veltelin.abcco40.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.webkit.CookieManager;

import com.veltelin.abcco40.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import portal.PortalServer;

/** ExceptionAlert: a background task's failure report reaches the portal. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionAlertTest {

    @Test
    public void reportReachesThePortal() throws Exception {
        PortalServer portal = Host.portal();
        // The report is built from a real exception, so StackTrace holds a genuine Log stack trace
        // string.
        Exception failure = new IllegalStateException("Bill 100045001: can't read the pages");
        Map<String, String> report = new HashMap<>();
        report.put("ClassPath", "com.veltelin.abcco40.secure.ViewBillActivity$SendEmailTask@1b2c3d");
        report.put("FuncName", "doInBackground()");
        report.put("StackTrace", Log.getStackTraceString(failure));
        // The list's size before the call is the index the new entry lands at.
        int before = portal.exceptions.size();
        assertTrue(new ServiceClient(RuntimeEnvironment.getApplication()).exceptionAlert(report));
        Map<String, String> received = portal.exceptions.get(before);
        assertEquals("doInBackground()", received.get("FuncName"));
        assertEquals(report.get("ClassPath"), received.get("ClassPath"));
        // The stack trace arrives starting with the exception's own line and then its first frame.
        assertTrue(received.get("StackTrace").startsWith("java.lang.IllegalStateException: Bill 100045001: can't read the pages\n\tat "));
        // AppUtils.resultCode is a static, checked as 0 after the call.
        assertEquals(0, AppUtils.resultCode);
    }

    /** The session cookie (named appFolder) gives token1, wherever it stands among the cookies. */
    @Test
    public void sessionCookieGivesToken1() throws Exception {
        PortalServer portal = Host.portal();
        CookieManager cookies = CookieManager.getInstance();
        // Three cookies are set, one with no "=" or value, and the session cookie last.
        cookies.setCookie(AppUtils.baseUrl, "HybridApp=Platform=Android");
        cookies.setCookie(AppUtils.baseUrl, "Remember");
        cookies.setCookie(AppUtils.baseUrl, AppUtils.appFolder + "=c2Vzc2lvbg==");
        // Even an empty report makes the call, and the portal logs the token it was sent.
        assertTrue(new ServiceClient(RuntimeEnvironment.getApplication()).exceptionAlert(new HashMap<>()));
        assertEquals("c2Vzc2lvbg==", portal.sessions.get(portal.sessions.size() - 1));
    }
}
