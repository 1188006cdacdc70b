/*
 * Exercises the tutorial pager activity under Robolectric: which slides it builds from the push
 * and pay flags, how the push and camera prompts move the pager, what the last slide's account
 * buttons open, and how finishing turns the tutorial off. Each test builds a fresh activity with
 * tutorial() and drives it by clicking views and setting the pager's page. It then checks the
 * started intent, the top label of the application's URL stack, shared preferences and the device
 * records the portal server holds. setUp resets the static AppUtils fields because they outlive
 * each activity.
 */
package com.veltelin.abcco40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ApplicationURLStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** The tutorial's slides, push opt-in, camera slide, account buttons and finish. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * The server returned by Host.portal(); tests read its devices map to see whether a push
     * registration reached it.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = Host.portal();
        AppUtils.pushEnabled = true;
        AppUtils.payEnabled = true;
        // Setting -1 lets each tutorial built afterwards compute these indexes from pushEnabled
        // and payEnabled, as slideIndexesFollowTheFlags checks.
        AppUtils.pushSlideIndex = AppUtils.cameraSlideIndex = AppUtils.accountSlideIndex = -1;
        // An empty SSO address keeps the create account button visible on the last slide;
        // optOutThenSignUpRegistersNothing shows that a non-empty one hides it.
        AppUtils.ssoLoginUrl = "";
        AppUtils.networkCheckEnabled = true;
        AppUtils.NavigationState.goingBack = false;
    }

    @Test
    public void optInThenSignInRegistersPushAndOpensSignIn() throws Exception {
        TutorialSlidePagerActivity tutorial = tutorial();
        RadioGroup dots = tutorial.findViewById(R.id.rgSlides);
        TextView label = tutorial.findViewById(R.id.tvMessage);
        assertEquals(6, dots.getChildCount());
        // Radio button ids run one above the page index: page 0 is checked as id 1, and page 3 as
        // id 4.
        assertEquals(1, dots.getCheckedRadioButtonId());
        tutorial.viewPager.setCurrentItem(3);
        assertEquals(4, dots.getCheckedRadioButtonId());
        // The label reads "Skip" on the push slide; on the last slide the same label reads
        // "Start".
        assertEquals("Skip", label.getText().toString());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.relative_layout_pn).getVisibility());
        tutorial.findViewById(R.id.btn_notify_me).performClick();
        // In this dialog the negative button is the one that leaves push on, since the sign-in
        // below ends with a token registered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // runFor(0) runs the work the click posted, which moves the pager on to the camera slide.
        Host.runFor(0);
        assertEquals(4, tutorial.viewPager.getCurrentItem());
        // The push slide's button is reused on the camera slide with new text.
        assertEquals("Allow camera", ((Button) tutorial.findViewById(R.id.btn_notify_me)).getText().toString());
        tutorial.findViewById(R.id.btn_no_thanks).performClick();
        assertEquals(5, tutorial.viewPager.getCurrentItem());
        assertEquals("Start", label.getText().toString());
        // The prompt area shows only on the push and camera slides; the account slide hides it.
        assertEquals(View.GONE, tutorial.findViewById(R.id.relative_layout_pn).getVisibility());
        tutorial.findViewById(R.id.btn_account_exist).performClick();
        assertOpened(tutorial, "SignIn");

        SharedPreferences prefs = tutorial.preferences;
        // Registration finishes in the background, so the test waits for the "Token" preference.
        // It then compares that preference with the Firebase token and with the device record the
        // portal stored under the saved DeviceId.
        assertTrue(Host.runUntil(() -> prefs.contains("Token")));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getString("Token", null));
        assertEquals(token, portal.devices.get(prefs.getString("DeviceId", null)).get("Token"));
    }

    @Test
    public void optOutThenSignUpRegistersNothing() throws Exception {
        TutorialSlidePagerActivity tutorial = tutorial();
        int devices = portal.devices.size();
        tutorial.viewPager.setCurrentItem(3);
        tutorial.findViewById(R.id.btn_notify_me).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button declines push: the dialog closes, cannot be cancelled, the pager
        // still advances and "UserEnabledPush" is stored as false.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(0);
        assertFalse(dialog.isShowing());
        assertFalse(Shadows.shadowOf(dialog).isCancelable());
        assertEquals(4, tutorial.viewPager.getCurrentItem());
        assertFalse(tutorial.preferences.getBoolean("UserEnabledPush", true));
        tutorial.viewPager.setCurrentItem(3);
        // Forcing the preference to true first shows that "No thanks" on the push slide writes
        // false itself, rather than leaving the earlier value in place.
        tutorial.preferences.edit().putBoolean("UserEnabledPush", true).commit();
        tutorial.findViewById(R.id.btn_no_thanks).performClick();
        assertEquals(4, tutorial.viewPager.getCurrentItem());
        assertFalse(tutorial.preferences.getBoolean("UserEnabledPush", true));

        tutorial.viewPager.setCurrentItem(5);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btn_create_accout).getVisibility());
        tutorial.findViewById(R.id.btn_create_accout).performClick();
        assertOpened(tutorial, "EnrollAccount");
        // The sleep and runFor(0) give any background registration time to reach the portal before
        // the device count is compared.
        Thread.sleep(500);
        Host.runFor(0);
        assertEquals(devices, portal.devices.size());
        assertFalse(tutorial.preferences.contains("DeviceId"));

        AppUtils.ssoLoginUrl = "https://localhost/sso";
        // Moving off the account slide and back shows it again under the new SSO address, which
        // hides the create account button.
        tutorial.viewPager.setCurrentItem(4);
        tutorial.viewPager.setCurrentItem(5);
        assertEquals(View.GONE, tutorial.findViewById(R.id.btn_create_accout).getVisibility());
    }

    @Test
    public void failedPushRegistrationShowsError() throws Exception {
        TutorialSlidePagerActivity tutorial = tutorial();
        tutorial.preferences.edit().putBoolean("UserEnabledPush", true).commit();
        // Pointing the service at port 1 on localhost makes the registration request fail. The
        // assertions below expect that failure to raise the push_info_error dialog and leave no
        // DeviceId saved.
        AppUtils.serviceUrl = "https://localhost:1/" + AppUtils.appFolder + "/MobileWCFService.svc";
        tutorial.viewPager.setCurrentItem(5);
        tutorial.findViewById(R.id.btn_account_exist).performClick();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(tutorial.getString(R.string.push_info_error),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(tutorial.preferences.contains("DeviceId"));
    }

    @Test
    public void cameraSlideAsksOnlyWhenNotGrantedAndMovesOnWhenRefused() {
        TutorialSlidePagerActivity tutorial = tutorial();
        ShadowActivity shadow = Shadows.shadowOf(tutorial);
        tutorial.viewPager.setCurrentItem(4);
        // With the camera already granted, the button asks for nothing; once the permission is
        // denied, it requests it with code 100.
        Shadows.shadowOf(tutorial.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tutorial.findViewById(R.id.btn_notify_me).performClick();
        assertNull(shadow.getLastRequestedPermission());
        Shadows.shadowOf(tutorial.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tutorial.findViewById(R.id.btn_notify_me).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The pager stays on the camera slide until the permission result arrives; a denied result
        // still moves it on to the last slide.
        assertEquals(4, tutorial.viewPager.getCurrentItem());
        tutorial.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(5, tutorial.viewPager.getCurrentItem());
    }

    @Test
    public void skipOrTappingTheLastSlideTurnsTheTutorialOffAndOpensDefault() {
        TutorialSlidePagerActivity tutorial = tutorial();
        // tvMessage is the "Skip" label; tapping it on the first slide ends the tutorial at once.
        tutorial.findViewById(R.id.tvMessage).performClick();
        assertOpened(tutorial, "Default");
        assertTrue(tutorial.isFinishing());
        assertFalse(AppUtils.isTutorialPending(tutorial));

        // Clearing "tutorialPref" before building a second tutorial keeps what the first half
        // wrote there from carrying into the second half.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorialPref", 0).edit().clear().commit();
        tutorial = tutorial();
        // Tapping the image on the first slide starts nothing; only the last slide's image
        // finishes the tutorial.
        slideImage(tutorial, 0).performClick();
        assertNull(Shadows.shadowOf(tutorial).getNextStartedActivity());
        tutorial.viewPager.setCurrentItem(5);
        // The pause lets the pager settle on slide 5, so slideImage can find that page's fragment.
        Host.runFor(100);
        slideImage(tutorial, 5).performClick();
        assertOpened(tutorial, "Default");
        assertFalse(AppUtils.isTutorialPending(tutorial));
    }

    @Test
    public void slideIndexesFollowTheFlags() {
        // pushEnabled, payEnabled -> pushSlideIndex, cameraSlideIndex, accountSlideIndex, slide count
        int[][] cases = {{1, 1, 3, 4, 5, 6}, {1, 0, 3, -1, 4, 5}, {0, 1, -1, 3, 4, 5}, {0, 0, -1, -1, 3, 4}};
        // Worked case {1, 0}: push on and pay off gives the push slide at 3, no camera slide (-1),
        // the account slide at 4 and five slides in all. In every case the account slide is the
        // last one, so each optional slide shifts it by one.
        for (int[] c : cases) {
            // The indexes are reset before each build so that values left by the previous case
            // cannot pass the checks.
            AppUtils.pushSlideIndex = AppUtils.cameraSlideIndex = AppUtils.accountSlideIndex = -1;
            AppUtils.pushEnabled = c[0] == 1;
            AppUtils.payEnabled = c[1] == 1;
            TutorialSlidePagerActivity tutorial = tutorial();
            // Used as the assertion message so that a failure names its case.
            String flags = c[0] + "," + c[1];
            assertEquals(flags, c[2], AppUtils.pushSlideIndex);
            assertEquals(flags, c[3], AppUtils.cameraSlideIndex);
            assertEquals(flags, c[4], AppUtils.accountSlideIndex);
            assertEquals(flags, c[5], AppUtils.slideCount);
            assertEquals(flags, c[5], ((RadioGroup) tutorial.findViewById(R.id.rgSlides)).getChildCount());
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and pager exist on
     * return.
     */
    private static TutorialSlidePagerActivity tutorial() {
        return Robolectric.buildActivity(TutorialSlidePagerActivity.class).setup().get();
    }

    private static void assertOpened(TutorialSlidePagerActivity tutorial, String page) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next later
        // start.
        Intent next = Shadows.shadowOf(tutorial).getNextStartedActivity();
        assertEquals(DynamicActivity.class.getName(), next.getComponent().getClassName());
        // The top of the application's URL stack carries the label of the page DynamicActivity
        // will show.
        assertEquals(page, ((ApplicationURLStack) tutorial.getApplication()).urlStack.peek().getLabel());
    }

    private static View slideImage(TutorialSlidePagerActivity tutorial, int page) {
        // Only fragments attached to the manager are searched; a slide the pager has not created
        // yet ends in the AssertionError below.
        for (android.support.v4.app.Fragment fragment : tutorial.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SlidePageFragment && ((SlidePageFragment) fragment).getPageIndex() == page)
                return fragment.getView().findViewById(R.id.ivSlide);
        }
        throw new AssertionError("slide " + page + " not shown");
    }
}
