package com.veltelin.abcco40.system;

import android.content.Context;
import android.content.DialogInterface;

/**
 * OK button of the SSL pinning error dialog; it dismisses the dialog.
 */
final class SslErrorListener implements DialogInterface.OnClickListener
{
    final Context context;

    SslErrorListener(final Context context)
    {
        this.context = context;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
    }
}
