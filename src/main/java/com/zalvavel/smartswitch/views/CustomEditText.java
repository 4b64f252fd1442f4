/*
 * Gives the layouts an EditText subclass with no behaviour of its own. Each constructor forwards
 * to the matching EditText constructor, so it inflates from XML and handles text, selection and
 * filters just as EditText does.
 */
package com.zalvavel.smartswitch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The name field of the device-rename dialog (R.id.device_name_edit_text). DeviceListFragment
 * sets its text, selection and input filters and reads the text back.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
