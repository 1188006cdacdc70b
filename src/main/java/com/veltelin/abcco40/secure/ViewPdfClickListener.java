package com.veltelin.abcco40.secure;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

class ViewPdfClickListener implements DialogInterface.OnClickListener {
    final ViewBillActivity.DownloadPdfTask downloadTask;

    ViewPdfClickListener(ViewBillActivity.DownloadPdfTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    /**
     * Opens a GET_CONTENT request aimed at the public Downloads folder. The PDF is written there
     * only when external storage was mounted.
     */
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()), "text/pdf");
        downloadTask.activity.startActivity(intent);
    }
}
