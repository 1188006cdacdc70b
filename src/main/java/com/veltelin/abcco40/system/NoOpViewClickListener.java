/*
 * View click listener whose handler ignores the clicked view and does nothing.
 */
package com.veltelin.abcco40.system;

import android.view.View;

final class NoOpViewClickListener implements View.OnClickListener
{
    @Override
    public void onClick(final View view)
    {
        // No operations
    }
}
