package com.veltelin.abcco40.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veltelin.abcco40.system.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The eSerts grid's adapter: one cell an entry, its ImageURL image above its Description. Tablet
 * cells are 130dp high, as the grid's columns are laid out; phone cells take their content's
 * height, the image its own.
 */
public class EsertsGridAdapter extends BaseAdapter {

    /**
     * One eSert: ItemNo, ImageURL, TargetURL and Description.
     */
    public static class Esert extends HashMap<String, String> {

        Esert(Map<String, String> fields) {
            super(fields);
        }

        public String getTargetUrl() {
            return get("TargetURL");
        }
    }

    private final Context context;
    private final List<Esert> eserts = new ArrayList<Esert>();
    private final boolean isTablet;

    public EsertsGridAdapter(Context context, List<Map<String, String>> esertList, boolean isTablet) {
        this.context = context;
        for (Map<String, String> fields : esertList) {
            eserts.add(new Esert(fields));
        }
        this.isTablet = isTablet;
    }

    @Override
    public int getCount() {
        return eserts.size();
    }

    @Override
    public Esert getItem(int position) {
        return eserts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    isTablet ? AppUtils.dpToPx(130) : AbsListView.LayoutParams.WRAP_CONTENT));
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            // A weight gets no space in a phone's wrap-content cell: there the image takes its own height.
            cell.addView(imageView, isTablet ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView descriptionView = new TextView(context);
            descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.addView(descriptionView);
        }
        Esert esert = getItem(position);
        Glide.with(context).load(esert.get("ImageURL")).into((ImageView) cell.getChildAt(0));
        ((TextView) cell.getChildAt(1)).setText(esert.get("Description"));
        return cell;
    }
}
