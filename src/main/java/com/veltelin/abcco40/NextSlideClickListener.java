/*
 * Handles the camera slide's second button. It leaves the camera permission unrequested and moves
 * the pager to the slide after cameraSlideIndex.
 */
package com.veltelin.abcco40;

import android.view.View;

import com.veltelin.abcco40.system.AppUtils;

class NextSlideClickListener implements View.OnClickListener {

    SlidePageChangeListener pageHolder;

    NextSlideClickListener(SlidePageChangeListener slidePageChangeListener) {

        pageHolder = slidePageChangeListener;
    }

    @Override
    public void onClick(View view) {

        pageHolder.activity.viewPager.setCurrentItem(AppUtils.cameraSlideIndex + 1);
    }
}
