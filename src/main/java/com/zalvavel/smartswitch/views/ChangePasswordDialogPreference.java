/*
 * Confirmation-only dialog preference using DialogPreference's default content. A positive close
 * calls MainActivity.requestChangePasswordVerification, while cancelling or the negative button
 * sends nothing.
 */
package com.zalvavel.smartswitch.views;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zalvavel.smartswitch.main.MainActivity;

/**
 * The setting "change_passward_preference": asks the user to confirm, then has the server send
 * the change-password verification mail. The dialog's title and message come from
 * android:dialogTitle (else the preference's title) and android:dialogMessage in xml/setting.
 */
public class ChangePasswordDialogPreference extends DialogPreference {

    public ChangePasswordDialogPreference(Context context) {
        super(context);
    }

    public ChangePasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangePasswordDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The context must be a MainActivity; the cast below is unchecked and would throw for any
        // other host.
        if (positiveResult) {
            ((MainActivity) getContext()).requestChangePasswordVerification();
        }
    }
}
