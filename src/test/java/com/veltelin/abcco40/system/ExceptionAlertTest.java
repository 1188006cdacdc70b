package com.veltelin.abcco40.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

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
        Exception failure = new IllegalStateException("Bill 100045001: no pages");
        Map<String, String> report = new HashMap<>();
        report.put("ClassPath", "com.veltelin.abcco40.secure.ViewBillActivity$SendEmailTask@1b2c3d");
        report.put("FuncName", "doInBackground()");
        report.put("StackTrace", Log.getStackTraceString(failure));
        int before = portal.exceptions.size();
        assertTrue(new ServiceClient(RuntimeEnvironment.getApplication()).exceptionAlert(report));
        Map<String, String> received = portal.exceptions.get(before);
        assertEquals("doInBackground()", received.get("FuncName"));
        assertEquals(report.get("ClassPath"), received.get("ClassPath"));
        assertTrue(received.get("StackTrace").startsWith("java.lang.IllegalStateException: Bill 100045001: no pages\n\tat "));
        assertEquals(0, AppUtils.pageCounter);
    }
}
