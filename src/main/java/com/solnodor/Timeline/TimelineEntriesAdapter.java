package com.solnodor.Timeline;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.solnodor.BaseActivity;
import com.solnodor.R;
import com.daimajia.swipe.SwipeLayout;

/**
 * Base of the timeline lists. Each row is a SwipeLayout whose tag holds the row position: the row
 * swiped open is the one its delete button removes. Opening another row or scrolling the list
 * closes the open row again.
 */
public abstract class TimelineEntriesAdapter<T> extends ArrayAdapter<T> implements SwipeLayout.SwipeListener, AbsListView.OnScrollListener {

    // -1 means no row is waiting to be deleted
    private int positionToDelete = -1;
    private SwipeLayout openLayout;

    public TimelineEntriesAdapter(BaseActivity activity) {
        super(activity, 0);
    }

    protected BaseActivity getActivity() {
        return (BaseActivity) getContext();
    }

    /**
     * The target's background must be a LayerDrawable with a GradientDrawable layer R.id.shape.
     */
    public GradientDrawable getBackground(View target) {
        return (GradientDrawable) ((LayerDrawable) target.getBackground()).findDrawableByLayerId(R.id.shape);
    }

    public int getPositionToDelete() {
        return positionToDelete;
    }

    public void setPositionToDelete(int positionToDelete) {
        this.positionToDelete = positionToDelete;
    }

    /**
     * Subclasses mark the entry at getPositionToDelete() deleted, then call this to forget the
     * position and close the swiped row.
     */
    public void deleteObject() {
        positionToDelete = -1;
        if (openLayout != null) {
            SwipeLayout layout = openLayout;
            openLayout = null;
            layout.close();
        }
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
        if (openLayout != null && openLayout != layout) {
            openLayout.close();
        }
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        openLayout = layout;
        positionToDelete = (Integer) layout.getTag();
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
        if (layout == openLayout) {
            openLayout = null;
            positionToDelete = -1;
        }
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE && openLayout != null) {
            openLayout.close();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
