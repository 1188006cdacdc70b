/*
 * Close button of the eSerts popup: it finishes EsertsActivity, printing and otherwise ignoring
 * any exception thrown while doing so.
 */
package com.veltelin.abcco40.secure;

import android.view.View;

class EsertsCloseListener implements View.OnClickListener {
    final EsertsActivity activity;

    EsertsCloseListener(EsertsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
