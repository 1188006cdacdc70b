/*
 * Shows one tutorial slide. newInstance packs the page index and slide name into arguments, and
 * onCreate reads them back. onCreateView then loads the matching PNG from the app's assets with
 * Glide and makes only the last slide's image tappable to finish the tutorial.
 */
package com.veltelin.abcco40;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.veltelin.abcco40.system.AppUtils;

public class SlidePageFragment extends Fragment {

    /**
     * The keys "page" and "slideName" must match those read back in onCreate.
     */
    public static SlidePageFragment newInstance(int page, String slideName) {

        SlidePageFragment fragment = new SlidePageFragment();

        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("slideName", slideName);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Zero-based pager position, compared with AppUtils.slideCount to find the last slide.
     */
    private int pageIndex;

    public int getPageIndex() {
        return pageIndex;
    }

    private String slideName;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // attachToRoot is false because the pager adds the view itself.
        ViewGroup rootView = (ViewGroup) layoutInflater.inflate(R.layout.fragment_screen_slide_page, viewGroup, false);

        ImageView slideImage = (ImageView) rootView.findViewById(R.id.ivSlide);

        String slideUrl = String.format("file:///android_asset/%s.png", slideName);

        // Only the last page, index slideCount - 1 (5 with six slides), finishes the tutorial when
        // tapped.
        if (getPageIndex() + 1 == AppUtils.slideCount) {
            slideImage.setClickable(true);
            slideImage.setOnClickListener(new SlideFinishClickListener(this));
        }

        Glide.with(getActivity()).load(slideUrl).into(slideImage);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so both fields are set when the view is built.
        pageIndex = getArguments().getInt("page");
        slideName = getArguments().getString("slideName");
    }
}
