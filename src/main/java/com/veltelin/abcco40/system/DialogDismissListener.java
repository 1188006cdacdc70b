/*
 * Click listener for dialog buttons whose handler leaves both the dialog and the pressed button
 * untouched.
 */
package com.veltelin.abcco40.system;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Nothing to do
    }
}
