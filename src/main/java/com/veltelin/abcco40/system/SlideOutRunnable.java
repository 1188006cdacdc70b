/*
 * When run, hides a view: it starts the slide_top_to_bottom animation on the view, then sets the
 * view to GONE.
 */
package com.veltelin.abcco40.system;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.veltelin.abcco40.R;

final class SlideOutRunnable implements Runnable
{
    final Context context;
    final View view;

    SlideOutRunnable(final View view, final Context context)
    {
        this.view = view;
        this.context = context;
    }

    @Override
    public void run()
    {
        this.view.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.slide_top_to_bottom));
        // Visibility is set right after the animation starts, without waiting for the animation to
        // end.
        this.view.setVisibility(View.GONE);
    }
}
