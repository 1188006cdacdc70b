/*
 * A click listener that forwards every click to the given activity's onBackPressed, acting like
 * the back button.
 */
package com.veltelin.abcco40.system;

import android.view.View;

class BackClickListener
 implements View.OnClickListener {
		final BaseWebActivity activity;
		BackClickListener(BaseWebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {

			activity.onBackPressed();
		}
	}
