/*
 * A TextView subclass that adds no behaviour of its own: each of the four constructors passes its
 * arguments unchanged to the matching TextView constructor, so it inflates and styles exactly like
 * a plain TextView.
 */
package com.quatanix.ehr.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontableTextView extends TextView {


    public FontableTextView(Context context) {
        super(context);

    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

}
