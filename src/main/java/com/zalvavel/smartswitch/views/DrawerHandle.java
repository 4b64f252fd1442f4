/*
 * Builds a tappable tab that floats over the activity's content frame beside a DrawerLayout's
 * drawer. The constructor inflates the tab, pins it to the frame's top-start corner, then wires
 * three listeners: a layout listener sets its height on screen, a click listener toggles the
 * drawer, and a drawer listener moves it sideways with the slide. Whether it shows is the AND of
 * two flags kept on the object. Each setter stores its flag and recomputes through
 * updateVisibility, so the two setters can be called in any order.
 */
package com.zalvavel.smartswitch.views;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A tab on the screen's start edge that opens and closes the navigation drawer when tapped. It
 * sits on top of the activity's content and follows the drawer's edge while the drawer slides.
 *
 * It is shown only while both hold: the activity asked for it (setHandleVisibility(VISIBLE)) and
 * the device list is the current screen with the handle setting on
 * (setCurrentFragmentDeviceListView(true)).
 */
public class DrawerHandle {

    /**
     * Taken from drawer.getParent(); the cast throws ClassCastException if the drawer's parent is
     * not a DrawerLayout.
     */
    private final DrawerLayout mDrawerLayout;
    private final View mDrawer;
    private final View mHandle;
    private final float mVerticalOffset;

    /**
     * Starts at GONE, so the handle stays hidden until setHandleVisibility(View.VISIBLE) is
     * called, even if the device-list flag is set first.
     */
    private int mHandleVisibility = View.GONE;
    private boolean mCurrentFragmentDeviceListView = false;

    /**
     * Inflates handleLayout and adds it to the activity's content frame, at verticalOffset (0..1)
     * of the frame's height. drawer must be a drawer child of a DrawerLayout. The handle starts
     * hidden.
     */
    public static DrawerHandle attach(View drawer, int handleLayout, float verticalOffset) {
        return new DrawerHandle(drawer, handleLayout, verticalOffset);
    }

    private DrawerHandle(View drawer, int handleLayout, float verticalOffset) {
        mDrawer = drawer;
        mDrawerLayout = (DrawerLayout) drawer.getParent();
        mVerticalOffset = verticalOffset;

        // The root view is the window's decor; its content frame lies above the drawer layout, so
        // a child added last is drawn over the drawer too.
        final ViewGroup content = (ViewGroup) drawer.getRootView().findViewById(android.R.id.content);
        // Inflating with content as the parent but attachToRoot false gives the view
        // FrameLayout.LayoutParams built from its own size attributes, which the cast below relies
        // on.
        mHandle = LayoutInflater.from(drawer.getContext()).inflate(handleLayout, content, false);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHandle.getLayoutParams();
        params.gravity = Gravity.START | Gravity.TOP;
        mHandle.setVisibility(View.GONE);
        content.addView(mHandle, params);

        // The handle's top is kept at the given share of the frame's height.
        content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Example: a frame from top 0 to bottom 1920 with offset 0.4 moves the handle down
                // 768 px. This reruns on every layout change, so a rotation or resize keeps the
                // same share.
                mHandle.setTranslationY((bottom - top) * mVerticalOffset);
            }
        });

        mHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                    mDrawerLayout.closeDrawer(mDrawer);
                } else {
                    mDrawerLayout.openDrawer(mDrawer);
                }
            }
        });

        // The handle moves by the part of the drawer that is on screen, so it stays on its edge.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (drawerView == mDrawer) {
                    // Example: a 300 px drawer half open (slideOffset 0.5) shifts the handle 150
                    // px. Only this drawer's events move it, since the layout may host other
                    // drawers.
                    mHandle.setTranslationX(drawerView.getWidth() * slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView == mDrawer) {
                    // This sets the end positions exactly, in case the last slide event stopped
                    // short of 0 or 1.
                    mHandle.setTranslationX(drawerView.getWidth());
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView == mDrawer) {
                    mHandle.setTranslationX(0);
                }
            }
        });
    }

    /**
     * View.VISIBLE asks for the handle; it then shows only over the device list. Any other value
     * hides it.
     */
    public void setHandleVisibility(int visibility) {
        mHandleVisibility = visibility;
        updateVisibility();
    }

    /**
     * True while the device list is the current screen and the handle setting is on.
     */
    public void setCurrentFragmentDeviceListView(boolean deviceListView) {
        mCurrentFragmentDeviceListView = deviceListView;
        updateVisibility();
    }

    private void updateVisibility() {
        // Any visibility other than View.VISIBLE, INVISIBLE included, gives GONE, so a hidden
        // handle takes up no space.
        if (mCurrentFragmentDeviceListView && mHandleVisibility == View.VISIBLE) {
            mHandle.setVisibility(View.VISIBLE);
        } else {
            mHandle.setVisibility(View.GONE);
        }
    }
}
