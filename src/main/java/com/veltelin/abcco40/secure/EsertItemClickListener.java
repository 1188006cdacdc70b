/*
 * Handles a tap on an eSert grid cell by recording the chosen position and its target URL on
 * EsertsActivity, then asking the user to confirm before anything is done with that URL.
 */
package com.veltelin.abcco40.secure;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.veltelin.abcco40.R;
import com.veltelin.abcco40.widget.EsertsGridAdapter;

class EsertItemClickListener implements AdapterView.OnItemClickListener {
    final EsertsActivity activity;
    final EsertsGridAdapter adapter;

    EsertItemClickListener(EsertsActivity activity, EsertsGridAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        this.activity.selectedIndex = position;
        this.activity.targetUrl = adapter.getItem(activity.selectedIndex).getTargetUrl();
        // A null or empty URL, as in the blank padding cell EsertsActivity may add, only records
        // the selection and shows no dialog.
        if (this.activity.targetUrl != null && this.activity.targetUrl.length() > 0) {
            activity.confirmDialogBuilder = new AlertDialog.Builder(activity);
            activity.confirmDialogBuilder.setTitle(R.string.eSerts_dialogtitle_information);
            // What Ok does lives in NavigateConfirmClickListener, which gets this listener and
            // through it the activity's stored target URL.
            activity.confirmDialogBuilder.setPositiveButton("Ok", new NavigateConfirmClickListener(this));
            activity.confirmDialogBuilder.setNegativeButton("Cancel", new CancelClickListener(this));
            activity.confirmDialogBuilder.setMessage(R.string.eserts_navigate_confirm);
            activity.confirmDialog = activity.confirmDialogBuilder.create();
            activity.confirmDialog.show();
        }
    }
}
