/*
 * Handles the account slide's sign-in button. It starts push registration if the user opted in,
 * sets a fade transition, titles the shared extras map Sign In and opens the SignIn page.
 */
package com.veltelin.abcco40;

import android.view.View;

import com.veltelin.abcco40.system.AppUtils;

import java.util.HashMap;

class SignInClickListener implements View.OnClickListener {

    SlidePageChangeListener pageHolder;
    HashMap params;

    SignInClickListener(SlidePageChangeListener slidePageChangeListener, HashMap hashMap) {

        pageHolder = slidePageChangeListener;
        params = hashMap;
    }

    @Override
    public void onClick(View view) {

        pageHolder.activity.startPushRegistration();

        pageHolder.activity.overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
        // The map is shared with SignUpClickListener, so this put overwrites any title stored
        // there.
        params.put("pagetitle", "Sign In");

        AppUtils.openPageWithOptions("", "SignIn", pageHolder.activity, params, null, false);
    }
}
