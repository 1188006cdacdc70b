package com.veltelin.abcco40;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.veltelin.abcco40.system.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Does the host's part for the start example and the tests: the portal stand-in on a free local
 * port with the app pointed at it, the main looper, and starting the activity the app asked for.
 */
public final class Host {
    private static PortalServer portal;

    private Host() {
    }

    public static PortalServer portal() throws Exception {
        if (portal == null) {
            PortalServer.trustCertificate();
            portal = PortalServer.start(0);
        }
        AppUtils.baseUrl = portal.baseUrl(AppUtils.appFolder);
        AppUtils.serviceUrl = portal.serviceUrl(AppUtils.appFolder);
        return portal;
    }

    /** Runs the main looper, and lets background work go on, until the condition holds (10 s at most). */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper for the given time on the clock of the looper. */
    public static void runFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Starts the activity the app last asked for from this one, as Android would. */
    public static Activity startNext(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** The URL the web screen's web view last loaded. */
    public static String loadedUrl(Activity page) {
        return Shadows.shadowOf((WebView) page.findViewById(R.id.cwv)).getLastLoadedUrl();
    }

    /** A map of the given key, value pairs. */
    public static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
