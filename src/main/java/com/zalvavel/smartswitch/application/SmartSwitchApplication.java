/*
 * Holds process-wide static state: the log switches that the logging helpers read, and a paused
 * marker for the main activity. The marker is set and cleared only through static calls, so it
 * lives as long as the process, not any one activity.
 */
package com.zalvavel.smartswitch.application;

import android.app.Application;

/**
 * The app's Application class (named in the manifest). It holds the log switches and whether
 * the main activity is paused.
 */
public class SmartSwitchApplication extends Application {
    /**
     * Guards the Utils.printLog calls; what is printed depends on LOG_VALUE.
     */
    public static boolean LOG = true;
    /**
     * Log level bits, written from the server's "log" value. Utils.printLog prints a message when
     * its level shares a bit with this value; bit 0x2000 also turns on debug options.
     */
    public static int LOG_VALUE = 0;

    /**
     * Static, so it keeps its value across activity recreation while the process lives.
     */
    private static boolean mActivityPaused = false;

    public static void activityPaused() {
        mActivityPaused = true;
    }

    public static void activityResumed() {
        mActivityPaused = false;
    }

    /**
     * False until the activity is paused for the first time.
     */
    public static boolean isActivityPaused() {
        return mActivityPaused;
    }

    /**
     * Has the same effect as activityResumed: it clears the marker without any resume taking
     * place.
     */
    public static void resetActivityPausedFlag() {
        mActivityPaused = false;
    }
}
