/*
 * Leaves the splash screen. When no tutorial is pending, it opens the Default page with the given
 * params. Otherwise it starts TutorialSlidePagerActivity with FLAG_ACTIVITY_CLEAR_TOP. It finishes
 * the splash activity in both cases.
 */
package com.veltelin.abcco40;

import android.content.Intent;

import com.veltelin.abcco40.system.AppUtils;

import java.util.HashMap;

class SplashNavigator implements Runnable {

	final MainSplashActivity.LaunchTask outerTask;
	final HashMap params;

	SplashNavigator(MainSplashActivity.LaunchTask launchTask, HashMap hashMap) {
		outerTask = launchTask;
		params = hashMap;
	}

	@Override
	public void run() {

		if (!AppUtils.isTutorialPending(outerTask.splash.getApplicationContext()))
			AppUtils.openPageWithOptions("", "Default", outerTask.splash, params, null, false);

		else {
			outerTask.splash.launchIntent = new Intent(outerTask.splash, TutorialSlidePagerActivity.class);
			outerTask.splash.launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			outerTask.splash.startActivity(outerTask.splash.launchIntent);

		}
		outerTask.splash.finish();
	}
}
