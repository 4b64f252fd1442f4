/*
 * Supplies the day choices of a schedule spinner by handing the day array straight to
 * ActionSpinnerAdapter and adding no behaviour of its own.
 */
package com.zalvavel.smartswitch.adapters;

import android.content.Context;

/**
 * Adapter for the day spinners of the schedule dialog: the rows of ActionSpinnerAdapter. The
 * position is the index into the given array. The array is kept, not copied, because the caller
 * fills it after constructing the adapter.
 */
public class DaySpinnerAdapter extends ActionSpinnerAdapter {

    /**
     * Whatever the caller writes into days after this call is what the spinner rows show.
     */
    public DaySpinnerAdapter(Context context, int resId, String[] days) {
        super(context, resId, days);
    }
}
