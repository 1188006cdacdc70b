/*
 * Handles the push dialog's negative button, labelled okay. It stores UserEnabledPush as true,
 * which is the flag startPushRegistration checks before registering, then moves the pager to the
 * slide after pushSlideIndex.
 */
package com.veltelin.abcco40;

import android.content.DialogInterface;

import com.veltelin.abcco40.system.AppUtils;

class EnablePushClickListener implements DialogInterface.OnClickListener {

    PushDialogClickListener pageHolder;

    EnablePushClickListener(PushDialogClickListener pushDialogClickListener) {

        pageHolder = pushDialogClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        pageHolder.pageHolder.activity.preferences.edit().putBoolean("UserEnabledPush", true).commit();

        pageHolder.pageHolder.activity.viewPager.setCurrentItem(AppUtils.pushSlideIndex + 1);
    }
}
