/*
 * Shows an AlertDialog holding two NumberPickers, hours and minutes, side by side with a colon
 * between them, each showing two digits. The constructor seeds both pickers from its arguments and
 * wires the OK button to read them back and call the listener. Nothing appears until the caller
 * shows the dialog.
 */
package com.zalvavel.smartswitch.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;

/**
 * A dialog that picks a duration as hours (0-23) and minutes (0-59). OK reports it through the
 * listener's onTimeSet, with no TimePicker (null) as the view; Cancel reports nothing.
 */
public class DurationPicker extends AlertDialog {

    private final TimePickerDialog.OnTimeSetListener mListener;
    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;

    public DurationPicker(Context context, TimePickerDialog.OnTimeSetListener listener, int hours, int minutes) {
        super(context);
        mListener = listener;

        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // %02d pads single digits, so 5 shows as 05 and 0 as 00.
                return String.format("%02d", value);
            }
        };

        mHourPicker = new NumberPicker(context);
        mHourPicker.setMinValue(0);
        mHourPicker.setMaxValue(23);
        mHourPicker.setFormatter(twoDigits);
        // The range is set before the value, so the starting hour is placed within 0..23.
        mHourPicker.setValue(hours);

        mMinutePicker = new NumberPicker(context);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(twoDigits);
        mMinutePicker.setValue(minutes);

        TextView separator = new TextView(context);
        separator.setText(":");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(mHourPicker);
        layout.addView(separator);
        layout.addView(mMinutePicker);
        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the focus commits a value still being typed into a picker.
                mHourPicker.clearFocus();
                mMinutePicker.clearFocus();
                // The first argument is always null, so a listener must not use the TimePicker
                // view. The two values go through as picked; for example, 1 and 30 for an hour and
                // a half.
                mListener.onTimeSet(null, mHourPicker.getValue(), mMinutePicker.getValue());
            }
        });
        // A null listener means Cancel only dismisses the dialog. The cast selects the setButton
        // overload that takes a DialogInterface.OnClickListener.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
