/*
 * Turns a settings row into a confirmation dialog. DialogPreference shows the dialog when the row
 * is tapped and calls onDialogClosed with whether the positive button closed it. Only a positive
 * result signs out, by calling signout on the MainActivity that hosts the preference.
 */
package com.zalvavel.smartswitch.views;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zalvavel.smartswitch.main.MainActivity;

/**
 * The setting "signout_preference": asks the user to confirm, then signs out. The dialog's
 * title and message come from android:dialogTitle (else the preference's title) and
 * android:dialogMessage in xml/setting.
 */
public class SignoutDialogPreference extends DialogPreference {

    public SignoutDialogPreference(Context context) {
        super(context);
    }

    public SignoutDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignoutDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Negative results and dismissals do nothing. The cast below needs the preference to live
        // inside MainActivity; any other context throws ClassCastException.
        if (positiveResult) {
            // The activity stays open: sendMessage makes MainActivity switch to the sign-in
            // screen (message 201) once the sign-out is done.
            ((MainActivity) getContext()).signout(false, true);
        }
    }
}
