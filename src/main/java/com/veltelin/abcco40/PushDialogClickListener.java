/*
 * Handles the push slide's notify-me button by opening a confirmation dialog. The positive button,
 * labelled not_allow, refuses push, and the negative button, labelled okay, enables it; each then
 * advances the pager.
 */
package com.veltelin.abcco40;

import android.app.AlertDialog;
import android.view.View;

class PushDialogClickListener implements View.OnClickListener {

    SlidePageChangeListener pageHolder;

    PushDialogClickListener(SlidePageChangeListener slidePageChangeListener) {

        pageHolder = slidePageChangeListener;
    }

    @Override
    public void onClick(View view) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(pageHolder.activity);

        // setCancelable(false) keeps back presses and outside taps from closing the dialog without
        // a choice.
        alertDialog.setCancelable(false)
                .setTitle(pageHolder.activity.getString(R.string.confirm))
                .setMessage(String.format(pageHolder.activity.getString(R.string.push_enable_notification), pageHolder.activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.not_allow, new DisablePushClickListener(this))
                .setNegativeButton(R.string.okay, new EnablePushClickListener(this));

        alertDialog.create().show();
    }
}
