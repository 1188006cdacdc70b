/*
 * Handles the skip/start label. It starts push registration if the user opted in, opens Default
 * with spinner set to true and turns the tutorial off. It then applies a fade and finishes the
 * tutorial activity.
 */
package com.veltelin.abcco40;

import android.view.View;

import com.veltelin.abcco40.system.AppUtils;

import java.util.HashMap;

class TutorialSkipClickListener implements View.OnClickListener {

	final TutorialSlidePagerActivity activity;

	TutorialSkipClickListener(TutorialSlidePagerActivity tutorialSlidePagerActivity) {
		activity = tutorialSlidePagerActivity;
	}

	@Override
	public void onClick(View view) {
		activity.startPushRegistration();

		HashMap<String, String> extras = new HashMap<>();
		extras.put("spinner", "true");

		AppUtils.openPageWithOptions("", "Default", activity, extras, null, false);

		AppUtils.setTutorialOff(activity.getApplicationContext());

		activity.overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
		// Finishing removes the tutorial screen from the back stack.
		activity.finish();
	}
}
