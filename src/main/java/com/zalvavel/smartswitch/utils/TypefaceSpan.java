/*
 * Switches the typeface used to both measure and draw the spanned text. Fonts are loaded through a
 * static cache shared by every span, so each asset is loaded at most once per process.
 */
package com.zalvavel.smartswitch.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * A span that draws its text in a font from the app's assets, e.g. "Roboto-Medium.ttf". Each
 * font is loaded once and kept by its asset name.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    /**
     * Guarded by synchronizing on the map itself. Entries are never removed, so every font that
     * was loaded stays loaded.
     */
    private static final HashMap<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String fontAsset) {
        synchronized (sTypefaceCache) {
            mTypeface = sTypefaceCache.get(fontAsset);
            if (mTypeface == null) {
                // Assets are taken from the application context, whatever context the caller
                // passes.
                mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontAsset);
                sTypefaceCache.put(fontAsset, mTypeface);
            }
        }
    }

    /**
     * Measuring with the same typeface as drawing keeps the measured width equal to the drawn
     * text.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
