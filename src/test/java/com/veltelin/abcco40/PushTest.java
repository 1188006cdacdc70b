/*
 * Robolectric tests of push handling: a messaging intent and an instance-ID intent go to the
 * Firebase services, and updateBadgeCount is called directly under several manufacturer names.
 * deliver creates and starts a service, then runs the main looper until the service stops itself,
 * so the assertions run only after the service's work is done. setUp starts the portal and resets
 * the stored badge count to "0".
 */
package com.veltelin.abcco40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dravalor.scaffolder.plugin.BdeFirebaseInstanceIDService;
import com.dravalor.scaffolder.plugin.BdeFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.veltelin.abcco40.system.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import portal.PortalServer;

/** Push messages and push token refresh, delivered to the services as the host would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PortalServer portal;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        portal = Host.portal();
        // Reset so that the badge values asserted later come from the current test and not from an
        // earlier one.
        AppUtils.badgeCount = "0";
    }

    /** Starts the service with the intent and waits until its worker has stopped it. */
    private static Service deliver(Class<? extends Service> type, Intent intent) throws Exception {
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // runUntil gives up after 500 rounds of 20 ms, so a service that never stops itself fails
        // the test here.
        assertTrue(Host.runUntil(() -> shadowOf(service).isStoppedBySelf()));
        return service;
    }

    @Test
    public void messageShowsNotificationAndBadge() throws Exception {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("message", "Your new bill is ready");
        // Only the number after '=' becomes the badge: "Messages=2" stores "2".
        message.putExtra("badge", "Messages=2");
        deliver(BdeFirebaseMessagingService.class, message);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Your new bill is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens MainSplashActivity.
        assertEquals(MainSplashActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("2", AppUtils.badgeCount);
    }

    /** AppUtils.updateBadgeCount: what each launcher is sent, and counts it can't use. */
    @Test
    public void badgeReachesEachLauncher() {
        String launcher = app.getPackageName() + ".MainSplashActivity";
        ShadowBuild.setManufacturer("Sony");
        // On Sony, "Inbox=3" sends count 3 with the badge shown, and "0" sends a broadcast that
        // hides it. "many" sends nothing, since only two broadcasts arrive, yet it is still stored
        // as badgeCount.
        AppUtils.updateBadgeCount(app, "Inbox=3");
        AppUtils.updateBadgeCount(app, "0");
        AppUtils.updateBadgeCount(app, "many");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.sonyericsson.home.action.UPDATE_BADGE", sent.get(0).getAction());
        assertEquals(launcher, sent.get(0).getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME"));
        assertEquals(3, sent.get(0).getIntExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", 0));
        assertTrue(sent.get(0).getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false));
        assertFalse(sent.get(1).getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true));
        assertEquals("many", AppUtils.badgeCount);

        shadowOf(app).clearBroadcastIntents();
        ShadowBuild.setManufacturer("HTC");
        // On HTC, "=4" sends nothing, since both broadcasts that arrive carry 5; "5" alone sends
        // two: a shortcut update and a notification count.
        AppUtils.updateBadgeCount(app, "=4");
        AppUtils.updateBadgeCount(app, "5");
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.htc.launcher.action.UPDATE_SHORTCUT", sent.get(0).getAction());
        assertEquals(5, sent.get(0).getIntExtra("count", 0));
        assertEquals("com.htc.launcher.action.SET_NOTIFICATION", sent.get(1).getAction());
        // HTC takes the component as package/.MainSplashActivity, while Sony takes the full class
        // name.
        assertEquals(app.getPackageName() + "/.MainSplashActivity", sent.get(1).getStringExtra("com.htc.launcher.extra.COMPONENT"));
        assertEquals(5, sent.get(1).getIntExtra("com.htc.launcher.extra.COUNT", 0));

        ShadowBuild.setManufacturer("samsung");
        AppUtils.updateBadgeCount(app, "Bills=7");
        ShadowBuild.setManufacturer("Google");
        AppUtils.updateBadgeCount(app, "8");
        // Still two broadcasts from HTC, because the list wasn't cleared: Samsung and Google add
        // none. Samsung instead writes a content-resolver update with the count and launcher
        // class, and Google's "8" is only stored.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        ContentValues values = shadowOf(app.getContentResolver()).getUpdateStatements().get(0).getContentValues();
        assertEquals(7, (int) values.getAsInteger("badgecount"));
        assertEquals(launcher, values.getAsString("class"));
        assertEquals("8", AppUtils.badgeCount);
    }

    @Test
    public void tokenRefreshUpdatesTheServer() throws Exception {
        // Cleared so that devices holds just this refresh's registration, which iterator().next()
        // then reads.
        portal.devices.clear();
        deliver(BdeFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is both saved in the default preferences under "Token" and sent to
        // the server.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("Token", null));
        assertEquals(token, portal.devices.values().iterator().next().get("Token"));
    }
}
