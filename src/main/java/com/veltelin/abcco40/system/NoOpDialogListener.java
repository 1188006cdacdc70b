/*
 * Dialog click listener with an empty handler: the dialog and the button index it receives are
 * never used.
 */
package com.veltelin.abcco40.system;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // No operations
    }
}
