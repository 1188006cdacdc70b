/*
 * Handles the positive button of the push dialog. It closes the dialog, records the refusal under
 * UserEnabledPush and moves the pager to the slide after pushSlideIndex.
 */
package com.veltelin.abcco40;

import android.content.DialogInterface;

import com.veltelin.abcco40.system.AppUtils;

class DisablePushClickListener implements DialogInterface.OnClickListener {

    PushDialogClickListener pageHolder;

    DisablePushClickListener(PushDialogClickListener pushDialogClickListener) {

        pageHolder = pushDialogClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();

        // commit writes synchronously, so the flag is stored before the page changes.
        pageHolder.pageHolder.activity.preferences.edit().putBoolean("UserEnabledPush", false).commit();

        pageHolder.pageHolder.activity.viewPager.setCurrentItem(AppUtils.pushSlideIndex + 1);
    }
}
