/*
 * Close button of the PDF download success dialog; the click does nothing here, and the dialog
 * dismisses itself.
 */
package com.veltelin.abcco40.secure;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final ViewBillActivity.DownloadPdfTask downloadTask;

    NoOpClickListener(ViewBillActivity.DownloadPdfTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
