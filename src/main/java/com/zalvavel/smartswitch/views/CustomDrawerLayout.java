/*
 * Declares a DrawerLayout subclass that adds no behaviour. Its three constructors pass the
 * context, attributes and default style straight to DrawerLayout, so inflating it from XML works
 * exactly as it does for the base class.
 */
package com.zalvavel.smartswitch.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The activity's navigation drawer layout (R.id.drawer_layout). MainActivity uses only what
 * DrawerLayout itself offers: drawer listeners, open/close and the lock modes.
 */
public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
