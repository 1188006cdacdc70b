/*
 * Handles a tap on the last slide's image. It marks the tutorial as done, opens the Default page
 * and applies the activity_in and activity_out transition.
 */
package com.veltelin.abcco40;

import android.view.View;

import com.veltelin.abcco40.system.AppUtils;

class SlideFinishClickListener implements View.OnClickListener {

    SlidePageFragment fragment;

    SlideFinishClickListener(SlidePageFragment slidePageFragment) {

        fragment = slidePageFragment;
    }

    @Override
    public void onClick(View view) {

        AppUtils.setTutorialOff(fragment.getActivity());
        AppUtils.openPage("", "Default", fragment.getActivity());
        fragment.getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }
}
