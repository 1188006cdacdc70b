/*
 * Pager listener for the tutorial. Each selection updates the page dots and the skip/start label,
 * then rebuilds the bottom panels. The same two buttons serve the push prompt and the camera
 * prompt with different labels and listeners. It reads the slide indices that
 * TutorialSlidePagerActivity.onCreate stores in AppUtils, so those must be set before the first
 * page change.
 */
package com.veltelin.abcco40;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltelin.abcco40.system.AppUtils;

import java.util.HashMap;

/**
 * Configures the bottom controls for the selected page: push prompt at pushSlideIndex, camera prompt at
 * cameraSlideIndex, account buttons at accountSlideIndex. Only onPageSelected does any work.
 */
class SlidePageChangeListener implements ViewPager.OnPageChangeListener {

    /**
     * Owning activity; the button listeners reach preferences, viewPager and startPushRegistration
     * through it.
     */
    final TutorialSlidePagerActivity activity;

    SlidePageChangeListener(TutorialSlidePagerActivity tutorialSlidePagerActivity) {
        activity = tutorialSlidePagerActivity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        String labelText;

        // Position p checks radio id p + 1. When p + 1 reaches slideCount, the label switches to
        // tutorial_start.
        int nextPosition = position + 1;
        if (nextPosition < AppUtils.slideCount)
            labelText = activity.getString(R.string.tutorial_skip);
        else labelText = activity.getString(R.string.tutorial_start);

        ((RadioButton) activity.findViewById(nextPosition))
                .setChecked(true);

        ((TextView) activity.findViewById(R.id.tvMessage))
                .setText(labelText);

        // Both panels are hidden first, so a panel from the previous page never stays visible;
        // each branch below shows only its own.
        activity.findViewById(R.id.relative_layout_pn).setVisibility(View.GONE);
        activity.findViewById(R.id.relative_layout_account).setVisibility(View.GONE);
        if (position == AppUtils.pushSlideIndex) {

            // btn_notify_me is relabelled here because the camera branch changes its text to
            // make_easy.
            activity.findViewById(R.id.relative_layout_pn).setVisibility(View.VISIBLE);

            ((Button) activity.findViewById(R.id.btn_notify_me)).setText(activity.getString(R.string.notify_me));


            // The listeners are replaced on each selection, since the camera branch attaches
            // different ones to the same two buttons.
            activity.findViewById(R.id.btn_notify_me).setOnClickListener(new PushDialogClickListener(this));

            activity.findViewById(R.id.btn_no_thanks).setOnClickListener(new NoThanksClickListener(this));

        } else if (position == AppUtils.cameraSlideIndex) {

            activity.findViewById(R.id.relative_layout_pn).setVisibility(View.VISIBLE);
            Button cameraButton = (Button) activity.findViewById(R.id.btn_notify_me);
            Button btnNext = (Button) activity.findViewById(R.id.btn_no_thanks);

            // The camera prompt is offered only on API 23 and up. Earlier versions hide the panel
            // shown just above, so that page has no bottom buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                btnNext.setOnClickListener(new NextSlideClickListener(this));

                cameraButton.setText(activity.getString(R.string.make_easy));
                cameraButton.setOnClickListener(new CameraPermissionClickListener(this));
            } else {
                activity.findViewById(R.id.relative_layout_pn).setVisibility(View.GONE);
            }
        } else if (position == AppUtils.accountSlideIndex) {

            activity.findViewById(R.id.relative_layout_account).setVisibility(View.VISIBLE);

            // One map serves both account listeners; it starts empty and each click adds pagetitle
            // before opening its page.
            HashMap extras = new HashMap<String, String>();
            activity.findViewById(R.id.btn_create_accout).setOnClickListener(new SignUpClickListener(this, extras));
            // Sign-up is hidden whenever AppUtils.ssoLoginUrl is non-empty; sign-in always
            // stays.
            if (!(AppUtils.ssoLoginUrl.isEmpty()))
                activity.findViewById(R.id.btn_create_accout).setVisibility(View.GONE);

            activity.findViewById(R.id.btn_account_exist).setOnClickListener(new SignInClickListener(this, extras));
        }
    }

}
