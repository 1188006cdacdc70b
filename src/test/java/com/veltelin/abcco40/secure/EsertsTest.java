/*
 * Drives the eSerts popup end to end. A bill is viewed through ViewBillTest.open, and its menu
 * action starts the popup activity. The test then checks the grid's three tiles and the confirm
 * dialog that guards a tile with a target. It also checks the view intent fired after confirming
 * and both ways the popup closes. The portal from Host supplies the base address the expected
 * target is built on.
 */
package com.veltelin.abcco40.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltelin.abcco40.Host;
import com.veltelin.abcco40.R;
import com.veltelin.abcco40.system.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The eSerts popup, opened from the bill viewer's menu on a second view of the bill. */
@RunWith(RobolectricTestRunner.class)
public class EsertsTest {
    private String base;

    @Before
    public void setUp() throws Exception {
        // base is the portal root the app builds its addresses from; the expected eSert target
        // below is base plus a page path.
        base = Host.portal().baseUrl(AppUtils.appFolder);
        // goingBack is a static flag that outlives a test, so each test starts it from false.
        AppUtils.NavigationState.goingBack = false;
    }

    @Test
    public void gridConfirmsAndOpensTargetsAndCloses() throws Exception {
        // A first viewing of the same bill is opened and finished at once; only the second one is
        // driven.
        ViewBillTest.open("1|3|100045001|3|yes").finish();
        ViewBillActivity view = ViewBillTest.open("1|3|100045001|3|yes");
        assertTrue(ViewBillTest.menu(view).findItem(R.id.menu_item_esert).isVisible());
        ViewBillTest.menu(view).performIdentifierAction(R.id.menu_item_esert, 0);
        // The popup may start only after background work, so the test waits until a started intent
        // is recorded instead of reading it at once.
        Host.runUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent popup = shadowOf(view).getNextStartedActivity();
        // The popup intent is kept because the same intent is started again at the end.
        Activity eserts = Host.start(popup);
        GridView grid = eserts.findViewById(R.id.gridview_eserts);
        assertEquals(3, grid.getAdapter().getCount());
        // Each tile is a LinearLayout with the image at child 0 and the caption at child 1.
        LinearLayout first = (LinearLayout) grid.getChildAt(0);
        assertEquals("Go paperless", ((TextView) first.getChildAt(1)).getText().toString());
        ImageView image = (ImageView) first.getChildAt(0);
        // The image arrives later, so the test waits for both a drawable and a laid-out height
        // above zero.
        assertTrue("the image arrives and shows", Host.runUntil(() -> image.getDrawable() != null && image.getHeight() > 0));
        // The latest dialog is captured before tapping tile 2, which has no target, so the
        // assertion can show the tap raised no new dialog.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertSame("no target, no question", shown, ShadowAlertDialog.getLatestAlertDialog());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open this eSert?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runFor(0) lets the work posted by the button click run before the started intent is
        // read.
        Host.runFor(0);
        Intent open = shadowOf(eserts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(base + "Secure/Paperless.aspx", open.getDataString());

        eserts.findViewById(R.id.button_dismiss_esert).performClick();
        assertTrue(eserts.isFinishing());
        // A fresh instance from the same intent checks the other way out: a touch outside the
        // window at (-5, -5) also finishes it.
        Activity again = Host.start(popup);
        assertFalse(again.isFinishing());
        again.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -5, -5, 0));
        assertTrue(again.isFinishing());
    }
}
