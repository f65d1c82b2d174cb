package com.solnodor.UI;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that tells a horizontal swipe from a tap. A finger that moves sideways further
 * than the touch slop is a swipe (onSwipe with its direction); anything else is a tap, reported
 * with its release event (onTouch).
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum Action {
        LR, // left to right
        RL  // right to left
    }

    public interface OnSwipeListener {
        void onSwipe(Action action);

        void onTouch(MotionEvent event);
    }

    private OnSwipeListener listener;
    private float downX, downY;

    public void setListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (listener == null) {
                    return true;
                }
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                if (Math.abs(deltaX) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop() && Math.abs(deltaX) > Math.abs(deltaY)) {
                    listener.onSwipe(deltaX > 0 ? Action.LR : Action.RL);
                } else {
                    listener.onTouch(event);
                }
                return true;
        }
        return true;
    }
}
