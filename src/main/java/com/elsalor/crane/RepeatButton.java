/*
 * A button that runs a boolean action once when pressed and repeats it while held, by touch or by
 * the Enter, D-pad centre or Space key. Repeats are posted on the main looper, first after a hold
 * delay and then at a fixed interval. Every run goes through performClick, whose listener stores
 * the action's result in lastSucceeded, and a false result ends the repeat. Release, cancel,
 * dragging outside, detaching or losing window focus all call cancelRepeat, which clears holding
 * and removes the pending tick.
 */
package com.elsalor.crane;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.function.BooleanSupplier;

final class RepeatButton extends Button {
    /**
     * Milliseconds: the first repeat fires 350 ms after the press, and later ones every 120 ms.
     */
    static final long HOLD_DELAY = 350, INTERVAL = 120;
    final Handler timer = new Handler(Looper.getMainLooper());
    final BooleanSupplier action;
    /**
     * lastSucceeded is written only by the click listener; holding decides whether a queued tick
     * may still click.
     */
    boolean lastSucceeded, holding = false;
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // Checked again on every tick, because the view can be hidden or disabled between
            // posts without any release event arriving.
            if (holding && isShown() && isEnabled()) {
                performClick();
                // holding is tested a second time because the action run by performClick may
                // itself have called cancelRepeat.
                if (lastSucceeded && holding) timer.postDelayed(this, INTERVAL);
                else cancelRepeat();
            } else cancelRepeat();
        }
    };

    RepeatButton(Context context, BooleanSupplier action) {
        super(context);
        this.action = action;
        setOnClickListener(v -> lastSucceeded = action.getAsBoolean());
    }

    /**
     * Cancelling first keeps an earlier pending tick from running alongside the new one. The
     * repeat is armed only when the immediate first run succeeds.
     */
    void begin() {
        cancelRepeat();
        performClick();
        if (lastSucceeded) {
            holding = true;
            timer.postDelayed(tick, HOLD_DELAY);
        }
    }

    void cancelRepeat() {
        holding = false;
        timer.removeCallbacks(tick);
        setPressed(false);
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button consumes no touch events, so they fall through to other views.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                begin();
                // Pressed is set after begin, because begin's cancelRepeat clears the pressed
                // state.
                setPressed(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                cancelRepeat();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging outside the bounds stops the repeat, and moving back inside does not
                // restart it; the event is still consumed.
                if (event.getX() < 0 || event.getX() > getWidth()
                    || event.getY() < 0 || event.getY() > getHeight()) cancelRepeat();
                return true;
            default:
                return true;
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            // Only the first key-down starts a press. System auto-repeat events, whose count is
            // above 0, are swallowed so the timer alone drives repetition.
            if (event.getRepeatCount() == 0) begin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            cancelRepeat();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override protected void onDetachedFromWindow() { cancelRepeat(); super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) cancelRepeat(); }

    /**
     * Walks the whole view tree recursively and stops every RepeatButton found in it.
     */
    static void cancelWithin(View view) {
        if (view instanceof RepeatButton) ((RepeatButton) view).cancelRepeat();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cancelWithin(((ViewGroup) view).getChildAt(i));
    }
}
