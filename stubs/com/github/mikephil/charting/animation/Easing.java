/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.animation;

/** Easing curves for chart animations. */
public class Easing {

    /** The curve names the screens pass to animateY. */
    public enum EasingOption {
        /**
         * The only curve here; MPAndroidChart offers many.
         */
        EaseInOutQuart
    }
}
