/*
 * Shows one page of a multi-page bill as an image. newInstance stores the page index and the full
 * bitmap list in the fragment arguments. onCreate reads them back into fields, and onCreateView
 * then picks the bitmap at that index for the image view.
 */
package com.veltelin.abcco40.secure;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veltelin.abcco40.R;
import com.veltelin.abcco40.widget.VeltelinImageView;

import java.util.ArrayList;
import java.util.List;

public class BillPageFragment extends Fragment {

    /**
     * The fragment argument representing the page number for this
     * fragment.
     */
    private static final String ARG_PAGE_NUMBER = "pageNumber";
    private static final String ARG_PAGE_BITMAPS = "bitmap";

    private int pageIndex;
    private List<Bitmap> pageBitmaps;

    /**
     * The list must be an ArrayList because it is cast for the bundle. Each page fragment receives
     * the whole list and selects its own entry.
     */
    static BillPageFragment newInstance(int pageNumber, List<Bitmap> bitmaps) {
        BillPageFragment fragment = new BillPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        args.putParcelableArrayList(ARG_PAGE_BITMAPS, (ArrayList<Bitmap>) bitmaps);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_bill, container, false);
        VeltelinImageView imageView = (VeltelinImageView) rootView.findViewById(R.id.iv_view_bill);
        // The page number is used as a zero-based index: with three bitmaps, indexes 0 to 2 show
        // an image and index 3 leaves the view empty.
        if (pageBitmaps != null && pageBitmaps.size() > pageIndex) {
            imageView.setImageBitmap(pageBitmaps.get(pageIndex));
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so both fields are set before the view is built.
        pageIndex = getArguments().getInt(ARG_PAGE_NUMBER);
        pageBitmaps = getArguments().getParcelableArrayList(ARG_PAGE_BITMAPS);
    }
}
