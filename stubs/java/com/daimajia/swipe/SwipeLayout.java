// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout, not served by any registry): a
// swipe-to-reveal row. The last child is the surface; the children before it are the bottom views,
// laid at the right edge under it. Dragging the surface to the left reveals them (open), dragging
// it back hides them (close); on release it goes to whichever end the fling or the halfway mark
// points at. A tap on an open surface closes it; a tap on a closed one clicks the list item it is in.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Both touch entry points feed the same track method, which turns a horizontal move past the touch
 * slop into a drag and clamps the surface between minus the drag distance and 0; moveSurface is
 * the single place that shifts the last child and calls the listeners, and onLayout reapplies the
 * stored offset after each layout.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private int downOffset;
    private boolean dragging;
    /** Surface offset: 0 when closed, minus the drag distance when open. */
    private int offset;
    /** Moves since the last open or close; the first one tells the start of opening or closing. */
    private int eventCounter;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
    }

    public void addSwipeListener(SwipeListener l) {
        listeners.add(l);
    }

    public void close() {
        // Jumps the surface straight to closed with no animation, unlike the library, whose
        // close() slides it there smoothly.
        moveSurface(0);
    }

    /** How far the surface moves to open: the widest bottom view. */
    private int getDragDistance() {
        int distance = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            distance = Math.max(distance, getChildAt(i).getMeasuredWidth());
        }
        return distance;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int edge = right - left - getPaddingRight();
        for (int i = 0; i < getChildCount() - 1; i++) {
            View v = getChildAt(i);
            v.layout(edge - v.getMeasuredWidth(), v.getTop(), edge, v.getBottom());
        }
        if (getChildCount() > 0) {
            getChildAt(getChildCount() - 1).offsetLeftAndRight(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean tap = ev.getActionMasked() == MotionEvent.ACTION_UP && !dragging
                && Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop;
        track(ev);
        if (tap) {
            if (offset != 0) {
                close();
            } else {
                performAdapterViewItemClick();
            }
        }
        return true;
    }

    private void track(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downOffset = offset;
            dragging = false;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.clear();
        }
        if (velocityTracker == null) {
            return;
        }
        velocityTracker.addMovement(ev);
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            if (!dragging && getDragDistance() > 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (dragging) {
                moveSurface(Math.max(-getDragDistance(), Math.min(0, downOffset + (int) dx)));
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            velocityTracker.computeCurrentVelocity(1000);
            float xvel = velocityTracker.getXVelocity(), yvel = velocityTracker.getYVelocity();
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onHandRelease(this, xvel, yvel);
            }
            boolean open = xvel < -minFlingVelocity || (xvel <= minFlingVelocity && offset < -getDragDistance() / 2);
            // The surface jumps to the chosen end at once, where the library's drag helper settles
            // it there with an animation.
            moveSurface(open ? -getDragDistance() : 0);
        }
    }

    private void moveSurface(int left) {
        if (left == offset || getChildCount() == 0) {
            return;
        }
        boolean opening = left < offset;
        getChildAt(getChildCount() - 1).offsetLeftAndRight(left - offset);
        offset = left;
        invalidate();
        List<SwipeListener> ls = new ArrayList<>(listeners);
        for (SwipeListener l : ls) {
            if (eventCounter == 0) {
                if (opening) {
                    l.onStartOpen(this);
                } else {
                    l.onStartClose(this);
                }
            }
            l.onUpdate(this, left, 0);
        }
        eventCounter++;
        if (left == 0 || left == -getDragDistance()) {
            eventCounter = 0;
            for (SwipeListener l : ls) {
                if (left == 0) {
                    l.onClose(this);
                } else {
                    l.onOpen(this);
                }
            }
        }
    }

    private void performAdapterViewItemClick() {
        ViewParent p = getParent();
        while (p != null && !(p instanceof AdapterView)) {
            p = p.getParent();
        }
        if (p != null) {
            AdapterView<?> list = (AdapterView<?>) p;
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                        list.getItemIdAtPosition(position));
            }
        }
    }
}
