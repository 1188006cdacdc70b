/*
 * Handles the account slide's sign-up button. It starts push registration if the user opted in,
 * sets a fade transition, titles the shared extras map Sign Up and opens the EnrollAccount page.
 */
package com.veltelin.abcco40;

import android.view.View;

import com.veltelin.abcco40.system.AppUtils;

import java.util.HashMap;

class SignUpClickListener implements View.OnClickListener {

    SlidePageChangeListener pageHolder;
    HashMap params;

    SignUpClickListener(SlidePageChangeListener slidePageChangeListener, HashMap hashMap) {

        pageHolder = slidePageChangeListener;
        params = hashMap;
    }

    @Override
    public void onClick(View view) {

        pageHolder.activity.startPushRegistration();

        pageHolder.activity.overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
        // The map is shared with SignInClickListener, so this put overwrites any title stored
        // there.
        params.put("pagetitle", "Sign Up");

        AppUtils.openPageWithOptions("", "EnrollAccount", pageHolder.activity, params, null, false);
    }
}
