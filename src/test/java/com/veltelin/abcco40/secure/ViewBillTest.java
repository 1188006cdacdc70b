/*
 * Opens the bill viewer the way the app does: a bare activity calls AppUtils.openPageWithOptions,
 * and the screen that call requests is then started. The tests check paging, the menu's email, PDF
 * and pay actions, and the error path. The static helpers open, counter and menu are shared with
 * EsertsTest. The portal records each email request in its mails list. setUp resets goingBack
 * because navigation state lives in statics that persist between tests.
 */
package com.veltelin.abcco40.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.veltelin.abcco40.DynamicActivity;
import com.veltelin.abcco40.Host;
import com.veltelin.abcco40.R;
import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ApplicationURLStack;
import com.veltelin.abcco40.widget.VeltelinImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import portal.PortalServer;

/** The bill viewer, opened as the app opens it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewBillTest {
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = Host.portal();
        AppUtils.NavigationState.goingBack = false;
    }

    /** Opens the bill through openPageWithOptions("Secure", "ViewPay", …) and starts the screen it asks for. */
    static ViewBillActivity open(String bill) throws Exception {
        // A plain activity acts as the caller; the activity it is asked to start is the viewer.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> attrs = new HashMap<>(), params = new HashMap<>();
        attrs.put("pagetitle", "View Bill");
        // The bill goes in as a url parameter of the form bdsbill= followed by pipe-separated
        // fields.
        params.put("url", "bdsbill=" + bill);
        AppUtils.openPageWithOptions("Secure", "ViewPay", page, attrs, params, false);
        ViewBillActivity view = (ViewBillActivity) Host.startNext(page);
        // Loading ends either with the page counter filled in or with a toast on failure, so
        // waiting for either lets open return for known and unknown bills alike.
        Host.runUntil(() -> counter(view).length() > 0 || ShadowToast.shownToastCount() > 0);
        return view;
    }

    static String counter(Activity view) {
        // The counter reads as "n of m" and stays empty when no pages loaded.
        return ((TextView) view.findViewById(R.id.txtPager)).getText().toString();
    }

    static Menu menu(Activity view) {
        // Menu items are read from the toolbar's menu.
        return ((Toolbar) view.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void viewsPagesAndRunsTheMenu() throws Exception {
        ViewBillActivity view = open("1|3|100045001|3|yes");
        ViewPager pager = view.findViewById(R.id.pager_view_bill);
        assertEquals("1 of 3", counter(view));
        assertEquals(3, pager.getAdapter().getCount());
        VeltelinImageView page = pager.getChildAt(0).findViewById(R.id.iv_view_bill);
        // A decoded width of 425 shows a real page image was bound to the pager's first page.
        assertEquals(425, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        pager.setCurrentItem(1);
        // runFor(500) lets the page change settle before the counter is read.
        Host.runFor(500);
        assertEquals("2 of 3", counter(view));
        assertTrue(menu(view).findItem(R.id.menu_item_pdf).isVisible());

        // Email sends the bill's third pipe field, 100045001, as DocKey; the test waits for the
        // confirmation toast, then reads the portal's most recent mail.
        menu(view).performIdentifierAction(R.id.menu_item_email, 0);
        Host.runUntil(() -> "Your bill has been sent by email.".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> mail = portal.mails.get(portal.mails.size() - 1);
        assertEquals("100045001", mail.get("DocKey"));
        assertEquals("jordan.avery@example.com", mail.get("To"));

        menu(view).performIdentifierAction(R.id.menu_item_pdf, 0);
        // The PDF is saved in the files directory as bill_ followed by digits and .pdf; the test
        // waits for such a file, then checks its first four bytes are the PDF signature.
        File files = view.getFilesDir();
        Host.runUntil(() -> files.list((dir, name) -> name.matches("bill_\\d+\\.pdf")).length > 0);
        File pdf = files.listFiles((dir, name) -> name.matches("bill_\\d+\\.pdf"))[0];
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The PDF of your bill has been downloaded.", shadowOf(done).getMessage().toString());
        // Accepting the download dialog starts an ACTION_GET_CONTENT intent once posted work has
        // run.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(0);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(view).getNextStartedActivity().getAction());

        // Pay starts a DynamicActivity with PayAdd on top of the URL stack, and the secure flag is
        // true afterwards.
        menu(view).performIdentifierAction(R.id.menu_item_pay, 0);
        Intent pay = shadowOf(view).getNextStartedActivity();
        assertEquals(DynamicActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("PayAdd", ((ApplicationURLStack) view.getApplication()).urlStack.peek().getLabel());
        assertTrue(AppUtils.NavigationState.SecureNavigation.secure);

        // Back finishes the viewer and leaves no tutorial pending.
        view.onBackPressed();
        assertTrue(view.isFinishing());
        assertFalse(AppUtils.isTutorialPending(view));
    }

    /** Harmless mistake: a bill the portal doesn't know shows the service's error and no pages; "no" hides the PDF item. */
    @Test
    public void unknownBillShowsTheError() throws Exception {
        ViewBillActivity view = open("1|3|999|1|no");
        assertEquals("Error calling the service: Bill 999 was not found", ShadowToast.getTextOfLatestToast());
        // With no pages the counter never fills, which is why open also waits on a toast.
        assertEquals("", counter(view));
        assertFalse(view.isFinishing());
        assertFalse(menu(view).findItem(R.id.menu_item_pdf).isVisible());
        // The email item stays visible even when no pages loaded.
        assertTrue(menu(view).findItem(R.id.menu_item_email).isVisible());
    }

    /** The pages failed to load and the bill's catalog has no eSerts: the eSerts item says so. */
    @Test
    public void esertsAfterFailedPagesSayNoneAreAvailable() throws Exception {
        // A good bill is viewed and finished first, then the failing one is opened.
        open("1|3|100045001|3|yes").finish();
        ViewBillActivity view = open("2|5|999|1|no");
        menu(view).performIdentifierAction(R.id.menu_item_esert, 0);
        // The dialog may appear later, so the latest dialog's message is polled; String.valueOf
        // lets a null message compare as unequal instead of throwing.
        assertTrue(Host.runUntil(() -> "eSerts are currently not available.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }
}
