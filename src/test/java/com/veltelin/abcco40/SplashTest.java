/*
 * Robolectric tests of MainSplashActivity. It fetches the "launcher" permissions from the local
 * portal, sets the AppUtils flags, and after a delay on the looper clock opens either the tutorial
 * on a first run or DynamicActivity at Default. setUp presets most flags to the opposite of what
 * the reply gives, and copies the launcher entry so restore can put it back.
 */
package com.veltelin.abcco40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ApplicationURLStack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.Map;

import portal.PortalServer;

/** The splash asks the stand-in for GetPermissions, applies the flags and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private PortalServer portal;
    private Map<String, String> launcher;

    @Before
    public void setUp() throws Exception {
        portal = Host.portal();
        // A copy, because the tests change or remove the shared entry and restore puts this copy
        // back.
        launcher = new LinkedHashMap<>(portal.permissions.get("launcher"));
        AppUtils.pushEnabled = false;
        AppUtils.payEnabled = true;
        AppUtils.recurringEnabled = true;
        AppUtils.contactUsEnabled = false;
        AppUtils.networkCheckEnabled = true;
        AppUtils.NavigationState.goingBack = false;
    }

    @After
    public void restore() {
        portal.permissions.put("launcher", launcher);
    }

    @Test
    public void appliesFlagsThenOpensTutorialOnFirstRunAndDefaultAfter() throws Exception {
        // RecEnabled "0" is what turns recurringEnabled off; the preset true shows the change.
        portal.permissions.get("launcher").put("RecEnabled", "0");
        Activity splash = launch();
        assertTrue(AppUtils.pushEnabled);
        assertFalse(AppUtils.recurringEnabled);
        assertTrue(AppUtils.contactUsEnabled);
        // Nothing has started at 1900 ms, but by 2000 ms the splash has started the tutorial and
        // is finishing.
        Host.runFor(1900);
        assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
        Host.runFor(100);
        assertTrue(splash.isFinishing());
        assertEquals(TutorialSlidePagerActivity.class.getName(),
                Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // With the tutorial off, the same launch opens DynamicActivity with Default on top of the
        // URL stack.
        AppUtils.setTutorialOff(RuntimeEnvironment.getApplication());
        splash = launch();
        Host.runFor(2000);
        Activity next = Host.startNext(splash);
        assertTrue(next instanceof DynamicActivity);
        assertEquals("Default", ((ApplicationURLStack) next.getApplication()).urlStack.peek().getLabel());
        assertTrue(Host.runUntil(() -> (AppUtils.baseUrl + "Default.aspx").equals(Host.loadedUrl(next))));
    }

    @Test
    public void staysAndTurnsPayAndPushOffOnFailure() throws Exception {
        AppUtils.pushEnabled = true;
        // The first URL reaches the portal, whose launcher entry is removed; the second points at
        // port 1, so that request can't connect.
        String[] services = {AppUtils.serviceUrl, "https://localhost:1/" + AppUtils.appFolder + "/MobileWCFService.svc"};
        portal.permissions.remove("launcher");
        for (String service : services) {
            AppUtils.serviceUrl = service;
            AppUtils.payEnabled = true;
            Activity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
            assertTrue(service, Host.runUntil(() -> !AppUtils.payEnabled));
            // 3000 ms is past the 2000 ms delay, so a splash that was going to move on would
            // already have done so.
            Host.runFor(3000);
            assertFalse(AppUtils.pushEnabled);
            assertFalse(splash.isFinishing());
            assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        }
    }

    private static Activity launch() throws Exception {
        Activity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
        // Waits until a delayed task is scheduled on the main looper, so the flags asserted next
        // are already set.
        assertTrue(Host.runUntil(() -> Shadows.shadowOf(splash.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0));
        return splash;
    }
}
