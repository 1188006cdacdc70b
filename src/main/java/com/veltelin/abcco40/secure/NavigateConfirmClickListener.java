package com.veltelin.abcco40.secure;

import android.content.DialogInterface;

import com.veltelin.abcco40.system.OpenUrlListener;

/**
 * Positive button of the navigate-confirm dialog. It opens the tapped eSert's target URL as the
 * app opens any outside link.
 */
class NavigateConfirmClickListener implements DialogInterface.OnClickListener {
    final EsertItemClickListener esertsItemClick;

    NavigateConfirmClickListener(EsertItemClickListener esertsItemClick) {
        this.esertsItemClick = esertsItemClick;
    }

    public void onClick(DialogInterface dialog, int which) {
        new OpenUrlListener(esertsItemClick.activity.targetUrl, esertsItemClick.activity).onClick(dialog, which);
    }
}
