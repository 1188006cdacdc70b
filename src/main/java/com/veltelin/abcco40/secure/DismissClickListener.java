package com.veltelin.abcco40.secure;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final ViewBillActivity activity;

    DismissClickListener(ViewBillActivity activity) {
        this.activity = activity;
    }

    /**
     * OK button of the info dialog built in onCreate; it only dismisses it.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
