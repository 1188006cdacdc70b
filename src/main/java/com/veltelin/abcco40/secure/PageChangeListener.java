/*
 * Keeps the page counter of ViewBillActivity in step with the pager by rewriting it on each page
 * selection; scroll callbacks are ignored.
 */
package com.veltelin.abcco40.secure;

import android.support.v4.view.ViewPager;

import com.veltelin.abcco40.R;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final ViewBillActivity activity;

    PageChangeListener(ViewBillActivity activity) {
        this.activity = activity;
    }

    public void onPageSelected(int position) {
        // Positions start at 0, so selecting position 2 of 5 pages shows 3 of 5.
        activity.pageCounter.setText(String.format(activity.getResources().getString(R.string.billview_page_n_of_n), Integer.toString(position + 1), Integer.toString(activity.pagerAdapter.getCount())));
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
