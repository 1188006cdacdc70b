/*
 * Wired to btn_no_thanks on the push slide. Its effect matches DisablePushClickListener, but it
 * reads preferences and the pager straight from the SlidePageChangeListener's activity.
 */
package com.veltelin.abcco40;

import android.view.View;

import com.veltelin.abcco40.system.AppUtils;

/**
 * Stores the opt-out without a dialog and advances to pushSlideIndex + 1.
 */
class NoThanksClickListener implements View.OnClickListener {

    SlidePageChangeListener pageHolder;

    NoThanksClickListener(SlidePageChangeListener slidePageChangeListener) {

        pageHolder = slidePageChangeListener;
    }

    @Override
    public void onClick(View view) {

        // Storing false here keeps startPushRegistration from registering later.
        pageHolder.activity.preferences.edit().putBoolean("UserEnabledPush", false).commit();

        pageHolder.activity.viewPager.setCurrentItem(AppUtils.pushSlideIndex + 1);
    }
}
