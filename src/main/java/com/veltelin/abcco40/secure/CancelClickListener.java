/*
 * Cancel button of the eSert navigation confirm dialog; it does nothing itself, and the dialog
 * closes after the click.
 */
package com.veltelin.abcco40.secure;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final EsertItemClickListener esertsItemClick;

    CancelClickListener(EsertItemClickListener esertsItemClick) {
        this.esertsItemClick = esertsItemClick;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
