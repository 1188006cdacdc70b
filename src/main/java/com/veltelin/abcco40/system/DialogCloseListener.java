/*
 * Dialog button listener that ignores the dialog and the button index and takes no action of its
 * own.
 */
package com.veltelin.abcco40.system;

import android.content.DialogInterface;

final class DialogCloseListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Do nothing
    }
}
