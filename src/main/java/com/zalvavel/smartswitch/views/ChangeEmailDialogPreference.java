/*
 * Builds its own dialog content: a message view above a single-line e-mail field. On a positive
 * close it trims the input and checks it with Utils.isValidEmailAddress. A valid address goes to
 * MainActivity.requestChangeEmailVerification, and anything else brings up a separate error
 * dialog. The preference must live in a MainActivity, because its context is cast to that class.
 */
package com.zalvavel.smartswitch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.main.MainActivity;
import com.zalvavel.smartswitch.utils.Utils;

/**
 * The setting "change_email_preference": asks for the new e-mail address, then has the server
 * send the verification mail for it. An address that is not valid gets the invalid e-mail error
 * instead. The dialog's title and message come from android:dialogTitle (else the preference's
 * title) and android:dialogMessage in xml/setting.
 */
public class ChangeEmailDialogPreference extends DialogPreference {

    /**
     * Replaced each time onCreateDialogView runs, and read in onDialogClosed, so it always refers
     * to the field of the dialog just closed.
     */
    private EditText mEmailEditText;

    public ChangeEmailDialogPreference(Context context) {
        super(context);
    }

    public ChangeEmailDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangeEmailDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, cut to an int: a density of 2.0 gives 32 px. The bottom padding stays
        // 0.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        // DialogPreference puts the dialog message into the view with the id android.R.id.message
        // (and hides it when there is none).
        TextView messageView = new TextView(getContext());
        messageView.setId(android.R.id.message);
        layout.addView(messageView);

        mEmailEditText = new EditText(getContext());
        // Asks for the keyboard layout meant for e-mail addresses.
        mEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailEditText.setSingleLine(true);
        layout.addView(mEmailEditText);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Spaces around the address are dropped before it is checked and sent.
            String email = mEmailEditText.getText().toString().trim();
            // The context is cast to MainActivity without a check. A different host would throw
            // ClassCastException here.
            if (Utils.isValidEmailAddress(email)) {
                ((MainActivity) getContext()).requestChangeEmailVerification(email);
            } else {
                // The preference dialog is already closed at this point, so the user has to reopen
                // it to try again. The OK button only dismisses.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.error)
                        .setMessage(R.string.invalid_email_form)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }
}
