/*
 * Stand-in for the Samsung Accessory SDK's SA (com.samsung.android.sdk.accessory), written from
 * MainActivity: initialize(Context) checks that the accessory framework is there. Here the
 * framework is this in-process stand-in (SAAgent, SASocket, SAPeerAgent; a watch is played by
 * standin.watch.Watch), which is always present, so initialize succeeds and MainActivity records
 * samsung_sap_support = true. It never throws SsdkUnsupportedException, since throwing would claim
 * the app's watch service cannot run, while under a test it can.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    public SA() {
    }

    /** Nothing to set up: the stand-in framework needs no service on the phone. */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
