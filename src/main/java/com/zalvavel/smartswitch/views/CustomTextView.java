/*
 * Provides a TextView subclass that changes nothing. Its constructors only forward context,
 * attributes and default style to TextView, so any text, colour or state set on it follows
 * TextView's own rules.
 */
package com.zalvavel.smartswitch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The label of the drawer's buttons (R.id.addDeviceBtnText, R.id.changeDevicePositionText).
 * MainActivity greys it out with setTextColor when the button is disabled.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
