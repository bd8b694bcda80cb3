/*
 * Vertical left-to-right panel that fades to half opacity two seconds after use and stays fully
 * opaque while a touch or activation key is held. Touch and key dispatch set flags and call used,
 * which cancels any pending fade and schedules a new one only when nothing is held. Losing window
 * focus or detaching clears the flags and returns the panel to translucent.
 */
package com.elsalor.crane;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Vertical control panel that becomes translucent 2 seconds after the last touch or
 * activation key, and turns opaque again while it is being used.
 */
final class PlacementControls extends LinearLayout {
    static final long IDLE_DELAY = 2_000;
    static final float IDLE_ALPHA = 0.5f, SIZE_SCALE = 0.75f;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper; every path cancels it before posting again, so at most one fade
     * is pending.
     */
    private final Runnable dim = () -> setAlpha(IDLE_ALPHA);
    private boolean touchActive, keyActive;

    PlacementControls(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        // Starts translucent, with no fade pending.
        resetIdle();
    }

    /**
     * Clears both held flags as well, so a touch or key whose up event never arrives cannot keep
     * the panel opaque.
     */
    void resetIdle() {
        timer.removeCallbacks(dim);
        touchActive = keyActive = false;
        setAlpha(IDLE_ALPHA);
    }

    void used() {
        timer.removeCallbacks(dim);
        setAlpha(1f);
        if (!touchActive && !keyActive) timer.postDelayed(dim, IDLE_DELAY);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        // The flag is set before children see the down event, so the panel stays opaque for the
        // whole gesture.
        int action = e.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) { touchActive = true; used(); }
        boolean handled = super.dispatchTouchEvent(e);
        // A down event that no child handled gets no follow-up events here, so it is treated as an
        // immediate release.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_DOWN && !handled)) { touchActive = false; used(); }
        return handled;
    }

    private static boolean activates(int code) {
        return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_SPACE;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        boolean activation = activates(e.getKeyCode());
        if (activation && e.getAction() == KeyEvent.ACTION_DOWN) { keyActive = true; used(); }
        boolean handled = super.dispatchKeyEvent(e);
        if (activation && e.getAction() == KeyEvent.ACTION_UP) { keyActive = false; used(); }
        return handled;
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) resetIdle();
    }

    /**
     * Cancelling the fade before detaching leaves no callback pending on the main looper for a
     * detached view.
     */
    @Override protected void onDetachedFromWindow() {
        resetIdle();
        super.onDetachedFromWindow();
    }
}
