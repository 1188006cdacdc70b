/*
 * Drives the app twice through Robolectric, once on a first run and once after turning the
 * tutorial off, and prints what each screen it reaches shows. launch builds the splash activity,
 * waits for it to schedule work or finish, reports the feature flags the splash left in AppUtils,
 * then follows on to whichever activity the splash started. show and print walk the visible view
 * tree recursively, writing one line for each view they recognise.
 */
package com.veltelin.abcco40;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltelin.abcco40.system.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start example: launches the app as a new user would, against the portal stand-in, and
 * prints each screen reached. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("Portal stand-in: " + Host.portal().baseUrl(AppUtils.appFolder));
        launch("First run");
        // The second launch runs after this setting changes, so its output can be compared with
        // the first run's.
        AppUtils.setTutorialOff(org.robolectric.RuntimeEnvironment.getApplication());
        launch("Tutorial off");
    }

    private static void launch(String title) throws Exception {
        System.out.println("== " + title);
        Activity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
        show(splash);
        // The wait ends once the splash's main looper holds a task scheduled for a positive time,
        // or once the splash is finishing.
        Host.runUntil(() -> Shadows.shadowOf(splash.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0 || splash.isFinishing());
        Host.runFor(2000);
        System.out.println(String.format("  asked the stand-in for GetPermissions: push %s, pay %s, recurring %s, one-time %s, contact us %s",
                AppUtils.pushEnabled, AppUtils.payEnabled, AppUtils.recurringEnabled, AppUtils.oneTimeEnabled, AppUtils.contactUsEnabled));
        Activity next = Host.startNext(splash);
        // A null here means the splash started no other activity; the message puts that down to a
        // refused permissions request.
        if (next == null) {
            System.out.println("The splash stayed: the stand-in refused the permissions.");
            return;
        }
        // The condition never holds, so this returns only when Host.runUntil stops on its own,
        // which gives the next screen time to load.
        Host.runUntil(() -> false);
        show(next);
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (!view.isShown()) return;
        // The order of these checks matters: RadioButton is a Button and Button is a TextView, so
        // testing the wider type first would misreport the narrower ones.
        if (view instanceof WebView) {
            System.out.println("  web page: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof RadioButton) {
            System.out.println("  slide dot" + (((RadioButton) view).isChecked() ? " (this slide)" : ""));
        } else if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            // Reached for shown leaf views with an id that no earlier branch printed, including
            // text views whose text is empty.
            System.out.println("  " + activity.getResources().getResourceEntryName(view.getId()));
        }
        // Children are visited whether or not the group itself printed a line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
        }
    }
}
