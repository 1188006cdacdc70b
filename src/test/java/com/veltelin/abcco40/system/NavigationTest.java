/*
 * Exercises navigation through the URL stack held by the ApplicationURLStack application. Each
 * open call pushes a NavItem through openPageWithOptions from a bare launcher activity. back()
 * runs goBack and starts whatever it requests to see the address loaded. setUp resets the static
 * transition, spinner, goingBack and network-check flags, because they outlive a test and
 * openPageWithOptions changes them. labels() lists the stack in the order the pages were opened.
 */
package com.veltelin.abcco40.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.veltelin.abcco40.DynamicActivity;
import com.veltelin.abcco40.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Rules of the app's URL stack of NavItems: openPageWithOptions, popBackTo, goBack with leaf pages (findAndPopPage). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private ApplicationURLStack app;
    private Activity launcher;

    @Before
    public void setUp() throws Exception {
        Host.portal();
        app = (ApplicationURLStack) RuntimeEnvironment.getApplication();
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.NavigationState.goingBack = false;
        AppUtils.NavigationState.transition = "fade";
        AppUtils.NavigationState.spinnerEnabled = true;
        AppUtils.networkCheckEnabled = true;
    }

    @Test
    public void openPageWithOptionsKeepsOnePlacePerPage() {
        open("", "Default", "level", "root");
        // The transition and spinner attributes set the static transition and spinnerEnabled, and
        // opening a Secure page sets the secure flag.
        open("Secure", "Bills", "transition", "slide", "spinner", "false");
        assertTrue(AppUtils.NavigationState.SecureNavigation.secure);
        assertEquals("slide", AppUtils.NavigationState.transition);
        assertFalse(AppUtils.NavigationState.spinnerEnabled);
        open("Secure", "BillDetail");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DynamicActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries exactly CLEAR_TOP and CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals(Arrays.asList("Default", "Bills", "BillDetail"), labels());

        // "bills" in the root folder takes the place of "Bills", so labels match regardless of
        // case; BillDetail above it is dropped and the secure flag clears.
        open("", "bills");
        assertFalse(AppUtils.NavigationState.SecureNavigation.secure);
        assertEquals(Arrays.asList("Default", "bills"), labels());
        // popBackTo with a label not on the stack leaves the stack as it is.
        AppUtils.popBackTo(launcher, "Nowhere");
        assertEquals(Arrays.asList("Default", "bills"), labels());
        // While goingBack is true, opening Default leaves the stack unchanged.
        AppUtils.NavigationState.goingBack = true;
        open("", "Default");
        assertEquals(Arrays.asList("Default", "bills"), labels());
        AppUtils.NavigationState.goingBack = false;
        // The extra final true starts a new stack holding only Fresh.
        AppUtils.openPageWithOptions("", "Fresh", launcher, new HashMap<>(), null, false, true);
        assertEquals(Arrays.asList("Fresh"), labels());
    }

    @Test
    public void goBackFollowsLeafTargets() {
        open("", "Default", "level", "root");
        open("Secure", "Bills", "spinner", "true");
        // From a leaf with poptopage Bills, back loads Bills and drops the leaf; level matches
        // regardless of case, LEAF here and leaf below.
        open("Secure", "PayAdd", "level", "LEAF", "poptopage", "Bills");
        assertEquals(AppUtils.baseUrl + "Secure/Bills.aspx", back());
        assertEquals(Arrays.asList("Default", "Bills"), labels());
        assertEquals("Bills", AppUtils.NavigationState.currentPage);
        // The page returned to loses its spinner attribute.
        assertFalse(app.urlStack.peek().getAttributes().containsKey("spinner"));

        // A leaf without poptopage also skips the page below it: from Confirm above Bills, back
        // loads Default.
        open("Secure", "Confirm", "level", "leaf");
        assertEquals(AppUtils.baseUrl + "Default.aspx", back());
        assertEquals(Arrays.asList("Default"), labels());

        open("Secure", "Bills");
        open("Secure", "Receipt", "level", "leaf", "poptopage", "Bills");
        // Print sits above the leaf Receipt; back from Print follows Receipt's poptopage to Bills,
        // and the next back reaches Default.
        open("Secure", "Print");
        assertEquals(AppUtils.baseUrl + "Secure/Bills.aspx", back());
        assertEquals(Arrays.asList("Default", "Bills"), labels());
        assertEquals(AppUtils.baseUrl + "Default.aspx", back());

        // Back from the last page starts nothing and empties the stack.
        assertNull(back());
        assertTrue(app.urlStack.isEmpty());

        // openPage pushes pages with no attributes, so Bills is no leaf and back simply returns to
        // Default.
        AppUtils.openPage("", "Default", launcher);
        AppUtils.openPage("Secure", "Bills", launcher);
        assertEquals(AppUtils.baseUrl + "Default.aspx", back());
        // A poptopage naming a page not on the stack still leads back to Default.
        open("Secure", "Receipt", "level", "leaf", "poptopage", "Nowhere");
        assertEquals(AppUtils.baseUrl + "Default.aspx", back());
        assertEquals(Arrays.asList("Default"), labels());
    }

    private void open(String folder, String label, String... attrs) {
        // Host.map turns alternating key and value strings into the attribute map.
        AppUtils.openPageWithOptions(folder, label, launcher, Host.map(attrs), null, false);
    }

    /** Goes back from the launcher, then starts the page the app asked for; returns the address it loads. */
    private String back() {
        // Earlier starts are cleared so startNext sees only the one goBack asks for.
        shadowOf(launcher).clearNextStartedActivities();
        AppUtils.goBack(launcher);
        Activity page = Host.startNext(launcher);
        // A null result means goBack started nothing.
        return page == null ? null : Host.loadedUrl(page);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (NavItem item : app.urlStack) labels.add(item.getLabel());
        return labels;
    }
}
