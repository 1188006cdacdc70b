/*
 * Feeds a FragmentStatePagerAdapter from a list of slide names: getCount reports the list's size,
 * and getItem builds a new fragment from a position and its name. The list is kept by reference,
 * so later changes to it show in both methods.
 */
package com.veltelin.abcco40.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.veltelin.abcco40.SlidePageFragment;

import java.util.List;

/**
 * The tutorial's pager adapter: one SlidePageFragment a slide name, in list order.
 */
public class SlidePagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> slideNames;

    public SlidePagerAdapter(FragmentManager fragmentManager, List<String> slideNames) {
        super(fragmentManager);
        this.slideNames = slideNames;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks for a fragment only at positions below getCount, so get never goes past
        // the list's end while the list keeps its size.
        return SlidePageFragment.newInstance(position, slideNames.get(position));
    }

    @Override
    public int getCount() {
        return slideNames.size();
    }
}
