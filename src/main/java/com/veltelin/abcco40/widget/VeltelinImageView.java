/*
 * An ImageView subclass with no behaviour of its own: each constructor passes its arguments
 * straight to the matching ImageView constructor.
 */
package com.veltelin.abcco40.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of a bill page, inflated from fragment_view_bill.
 */
public class VeltelinImageView extends ImageView {

    public VeltelinImageView(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor, passing the XML tag's attributes.
     */
    public VeltelinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VeltelinImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
