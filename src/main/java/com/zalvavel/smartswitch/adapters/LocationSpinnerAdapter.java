/*
 * Supplies the server region choices of a spinner by handing the item array straight to
 * ActionSpinnerAdapter and adding no behaviour.
 */
package com.zalvavel.smartswitch.adapters;

import android.content.Context;

/**
 * Adapter for the server region spinners of the sign-in and sign-up screens: the rows of
 * ActionSpinnerAdapter. The position is the index into the given array; the caller adds one to get
 * the server region.
 */
public class LocationSpinnerAdapter extends ActionSpinnerAdapter {

    /**
     * Position 0 stands for region 1, position 1 for region 2, and so on.
     */
    public LocationSpinnerAdapter(Context context, int resId, String[] items) {
        super(context, resId, items);
    }
}
