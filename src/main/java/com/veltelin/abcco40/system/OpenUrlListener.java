/*
 * On a dialog button click, decodes the stored URL with AppUtils.urlDecode, parses it into a Uri
 * and starts an ACTION_VIEW intent from the stored context.
 */
package com.veltelin.abcco40.system;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class OpenUrlListener implements DialogInterface.OnClickListener
{
    final String url;
    final Context context;

    public OpenUrlListener(final String url, final Context context)
    {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.urlDecode(this.url)));
        // With CLEAR_TOP, activities above a matching one in the task are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        this.context.startActivity(intent);
    }
}
